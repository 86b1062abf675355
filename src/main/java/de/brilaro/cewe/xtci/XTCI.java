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

import de.brilaro.cewe.xtci.internal.XTCIImpl;

import java.util.List;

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

   void setRequestCallback(XTCIImpl.MessageCallback callback);

   void setResponseCallback(XTCIImpl.MessageCallback callback);
}
