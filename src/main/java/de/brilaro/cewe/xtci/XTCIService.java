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
}
