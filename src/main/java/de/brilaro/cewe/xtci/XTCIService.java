package de.brilaro.cewe.xtci;

import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.enums.SessionEndMode;
import de.brilaro.cewe.xtci.enums.SessionEndReason;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.SessionInfo;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.List;

/**
 * The XTCI order server as the app uses it: bound to one server and one client (keyaccount,
 * locale), so the calls need no further arguments.
 */
public interface XTCIService
{
   XTCIClientData getClientData();

   XTCIServerData getServerData();

   OrderingDetailsResponse getOrderingDetails() throws XTCIException, XTCIServiceException;

   PricelistResponse getPricelistArtIds(List<TransferModel> transferModels, List<DiscountType> discountTypes,
                                        List<Integer> articleIds) throws XTCIException, XTCIServiceException;

   /**
    * The shipping groups that the keyaccount offers (known ones only).
    */
   List<ShippingGroup> getShippingGroups() throws XTCIException, XTCIServiceException;

   /**
    * The delivery types that the keyaccount offers (known ones only).
    */
   List<DeliveryType> getDeliveryTypes() throws XTCIException, XTCIServiceException;

   GenericKeyaccountsResponse getKeyaccounts(int parentKeyaccount, ShippingGroup shippingGroup, String code,
                                             KeyaccountsVisibility visibility) throws XTCIException, XTCIServiceException;

   /**
    * The address layouts of the keyaccount, a zip of layout files.
    */
   byte[] getAddressLayouts() throws XTCIException, XTCIServiceException;

   /**
    * Flags sent along when the next session is created (e.g. which address fields the client
    * shows).
    */
   void updateSessionCreationArgs(List<String> args);

   List<String> getSessionCreationArgs();

   /**
    * The keyaccount's link to smartphone cases; the future yields null when it has none.
    */
   ListenableFuture<String> getURLSmartphoneCasesAsync();

   /**
    * The keyaccount's link to more products; the future yields null when it has none.
    */
   ListenableFuture<String> getURLMoreAsync();

   /**
    * The keyaccount's link to the user's account pages; the future yields null when it has none.
    */
   ListenableFuture<String> getURLMyAccountAsync();

   /**
    * Opens a session (with the session creation args and the push token) unless one is open.
    */
   void connect() throws XTCIException, XTCIServiceException;

   boolean isConnected();

   /**
    * Logs the user in, connecting first when needed.
    */
   void login(String login, String password) throws XTCIException, XTCIServiceException;

   boolean isLoggedIn();

   /**
    * The open session, or null.
    */
   SessionInfo getSessionInfo();

   /**
    * Ends the open session, if any; reasons and comment may be null.
    */
   void disconnect(List<SessionEndReason> reasons, SessionEndMode mode, String comment) throws XTCIException, XTCIServiceException;

   /**
    * Keeps the push token for sessions and sets it on the open one (null clears it).
    */
   void updatePushToken(String pushToken) throws XTCIException, XTCIServiceException;

   CouponCampaign checkCoupon(String code) throws XTCIException, XTCIServiceException;

   CouponData getCouponData(String code, CouponCampaign campaign) throws XTCIException, XTCIServiceException;

   /**
    * The id of the open session, or null.
    */
   String getSession();

   /**
    * The login of the last successful login, or null.
    */
   String getLoginName();

   /**
    * The password of the last successful login, or null.
    */
   String getLoginPassword();

   /**
    * The logged-in user; connects first when needed.
    */
   UserResponse getUser() throws XTCIException, XTCIServiceException;

   ListenableFuture<UserResponse> getUserAsync();

   ListenableFuture<Address> getBillingAddressAsync();

   ListenableFuture<Address> getShippingAddressAsync();

   /**
    * Stores the billing or the shipping address of the logged-in user.
    */
   ListenableFuture<Void> updateAddressAsync(de.brilaro.cewe.xtci.enums.AddressEnums.Type type, Address address);

   /**
    * The store the logged-in user last ordered at; the future yields null when there is none.
    */
   ListenableFuture<StoreLocation> getLastStoreAsync();

   /**
    * Logs the user out and forgets the login; the session stays open.
    */
   ListenableFuture<Void> logoutAsync();

   /**
    * Deletes the logged-in user's account and forgets the login.
    */
   ListenableFuture<Void> deleteUserAsync();

   void updateUserAcknowledgePaymentData(boolean acknowledged) throws XTCIException, XTCIServiceException;

   /**
    * Prices the orders of the request in the open session (connecting first when needed).
    */
   OrderFamilyCalculationResponse calculateOrder(OrderFamilyCalculationRequest request) throws XTCIException, XTCIServiceException;

   OrderInfoList getOrderInfo(String orderId) throws XTCIException, XTCIServiceException;

   String uploadOrderData(byte[] data) throws XTCIException, XTCIServiceException;

   /**
    * @param uploads the ids of the uploaded data, by position number of the request
    * @return the ids of the orders placed
    */
   List<String> placeOrder(OrderFamilyCalculationRequest request, java.util.Map<Integer, String> uploads, int paymentMethod)
         throws XTCIException, XTCIServiceException;

   /**
    * Changes login, password and newsletter consent of the logged-in user (the other consents
    * stay); the new login and password are kept as the session's.
    */
   ListenableFuture<Void> updateUserAsync(String login, String password, boolean acceptNewsletter);

   ListenableFuture<Void> updateUserAsync(String login, String password, boolean acceptNewsletter, boolean advertisingLock,
                                          boolean reorderReminder, boolean acceptSurvey);

   /**
    * Sets the logged-in user's loyalty program membership.
    */
   void updateUser(LoyaltyPartnerData loyaltyData) throws XTCIException, XTCIServiceException;

   /**
    * Sets the store the user (of the given login, the logged-in one) orders at.
    */
   void updateUserLastLocationId(String login, int locationId) throws XTCIException, XTCIServiceException;
}
