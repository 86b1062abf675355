package de.brilaro.cewe.xtci;

import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.KeyaccountsVisibility;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.CouponData;
import de.brilaro.cewe.xtci.model.GenericKeyaccountsResponse;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.SessionInfo;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;

import de.brilaro.cewe.xtci.internal.XTCIImpl;

import java.util.List;
import java.util.Map;

/**
 * The calls of the XTCI order server. Each call names the server and the client it is made for,
 * so one instance serves any keyaccount.
 */
public interface XTCI
{
   OrderingDetailsResponse getOrderingDetails(XTCIServerData server, XTCIClientData client)
         throws XTCIException, XTCIServiceException;

   PricelistResponse getPricelistArtIds(XTCIServerData server, XTCIClientData client, List<TransferModel> transferModels,
                                        List<DiscountType> discountTypes, List<Integer> articleIds)
         throws XTCIException, XTCIServiceException;

   /**
    * The keyaccounts below a parent keyaccount; code and visibility may be null (no filter).
    */
   GenericKeyaccountsResponse getKeyaccounts(XTCIServerData server, XTCIClientData client, int parentKeyaccount,
                                             int shippingGroup, String code, KeyaccountsVisibility visibility)
         throws XTCIException, XTCIServiceException;

   /**
    * The server that the client should use from now on.
    */
   XTCIServerData getLoadBalancingServer(XTCIServerData server, XTCIClientData client)
         throws XTCIException, XTCIServiceException;

   /**
    * A link of the keyaccount (e.g. "more", "smartphone_cases"), or null when it has none.
    */
   String getKeyaccountUrl(XTCIServerData server, XTCIClientData client, String type)
         throws XTCIException, XTCIServiceException;

   /**
    * The address layouts of the keyaccount as a zip of layout files.
    */
   byte[] getAddressLayouts(XTCIServerData server, XTCIClientData client) throws XTCIException, XTCIServiceException;

   /**
    * Opens a session for the client; push token and session arguments may be null.
    */
   SessionInfo createSession(XTCIServerData server, XTCIClientData client, String pushToken, List<String> sessionArgs)
         throws XTCIException, XTCIServiceException;

   SessionInfo login(XTCIServerData server, XTCIClientData client, String session, String login, String password)
         throws XTCIException, XTCIServiceException;

   /**
    * Ends the session; reasons and comment may be null.
    */
   void endSession(XTCIServerData server, XTCIClientData client, String session, List<de.brilaro.cewe.xtci.enums.SessionEndReason> reasons,
                   de.brilaro.cewe.xtci.enums.SessionEndMode mode, String comment) throws XTCIException, XTCIServiceException;

   /**
    * Sets (null clears) the push token of the session.
    */
   void updatePushToken(XTCIServerData server, XTCIClientData client, String session, String pushToken)
         throws XTCIException, XTCIServiceException;

   CouponCampaign checkCoupon(XTCIServerData server, XTCIClientData client, String code) throws XTCIException, XTCIServiceException;

   CouponData getCouponData(XTCIServerData server, XTCIClientData client, String code, CouponCampaign campaign)
         throws XTCIException, XTCIServiceException;

   /**
    * The user logged in to the session.
    */
   UserResponse getUser(XTCIServerData server, XTCIClientData client, String session) throws XTCIException, XTCIServiceException;

   /**
    * The billing (or, with shipping, the shipping) address of the user logged in to the session, null while
    * the user has none.
    */
   Address getUserAddress(XTCIServerData server, XTCIClientData client, String session, boolean shipping)
         throws XTCIException, XTCIServiceException;

   /**
    * The store the user logged in to the session last ordered at, or null.
    */
   StoreLocation getLastStore(XTCIServerData server, XTCIClientData client, String session) throws XTCIException, XTCIServiceException;

   /**
    * The stores of the keyaccount; with printersOnly those with a photo machine on site.
    */
   List<StoreLocation> getStores(XTCIServerData server, XTCIClientData client, boolean printersOnly) throws XTCIException, XTCIServiceException;

   /**
    * Logs the user out; the session stays open.
    */
   SessionInfo logout(XTCIServerData server, XTCIClientData client, String session) throws XTCIException, XTCIServiceException;

   /**
    * Deletes the account of the user logged in to the session and logs them out.
    */
   void deleteUser(XTCIServerData server, XTCIClientData client, String session) throws XTCIException, XTCIServiceException;

   void updateUserAcknowledgePaymentData(XTCIServerData server, XTCIClientData client, String session, boolean acknowledged)
         throws XTCIException, XTCIServiceException;

   OrderFamilyCalculationResponse calculateOrder(XTCIServerData server, XTCIClientData client, String session,
                                                 OrderFamilyCalculationRequest request) throws XTCIException, XTCIServiceException;

   OrderInfoList getOrderInfo(XTCIServerData server, XTCIClientData client, String session, String orderId)
         throws XTCIException, XTCIServiceException;

   /**
    * Sends the data of one project of an order and returns the id the server keeps it under.
    */
   String uploadOrderData(XTCIServerData server, XTCIClientData client, String session, byte[] data)
         throws XTCIException, XTCIServiceException;

   /**
    * Places the orders of the request's positions with the uploaded data (ids by position number)
    * and the payment method; returns the ids of the orders placed (one per shipping group).
    */
   List<String> placeOrder(XTCIServerData server, XTCIClientData client, String session, OrderFamilyCalculationRequest request,
                           Map<Integer, String> uploads, int paymentMethod) throws XTCIException, XTCIServiceException;

   /**
    * Changes fields of the user logged in to the session, by their server names (login, password,
    * accept_newsletter, advertising_lock, reorder_reminder, accept_survey, last_location,
    * loyalty_type, loyalty_number); fields not given stay as they are.
    */
   void updateUser(XTCIServerData server, XTCIClientData client, String session, Map<String, String> fields)
         throws XTCIException, XTCIServiceException;

   void setRequestCallback(XTCIImpl.MessageCallback callback);

   void setResponseCallback(XTCIImpl.MessageCallback callback);
}
