package de.brilaro.cewe.xtci.internal;

import de.brilaro.cewe.xtci.XTCI;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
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
import de.brilaro.cewe.xtci.model.Group;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponse;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.SessionInfo;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableFutureTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * {@link XTCIService} over an {@link XTCI} client, bound to one server and one client.
 * Asynchronous calls run on the given executor.
 */
public class XTCIServiceImpl implements XTCIService
{
   private final XTCI xtci;
   private final XTCIServerData server;
   private final XTCIClientData client;
   private final Executor executor;
   private volatile List<String> sessionCreationArgs = Collections.emptyList();
   private String pushToken;
   private SessionInfo session;

   /**
    * @param pushToken the push token sessions are opened with, or null
    */
   public XTCIServiceImpl(XTCI xtci, XTCIServerData server, XTCIClientData client, String pushToken, Executor executor)
   {
      this.xtci = xtci;
      this.pushToken = pushToken;
      this.server = server;
      this.client = client;
      this.executor = executor;
   }

   @Override
   public XTCIClientData getClientData()
   {
      return client;
   }

   @Override
   public XTCIServerData getServerData()
   {
      return server;
   }

   @Override
   public OrderingDetailsResponse getOrderingDetails() throws XTCIException, XTCIServiceException
   {
      return xtci.getOrderingDetails(server, client);
   }

   @Override
   public PricelistResponse getPricelistArtIds(List<TransferModel> transferModels, List<DiscountType> discountTypes,
                                               List<Integer> articleIds) throws XTCIException, XTCIServiceException
   {
      return xtci.getPricelistArtIds(server, client, transferModels, discountTypes, articleIds);
   }

   @Override
   public List<ShippingGroup> getShippingGroups() throws XTCIException, XTCIServiceException
   {
      List<ShippingGroup> result = new ArrayList<>();
      OrderingDetailsResponse details = getOrderingDetails();
      if (details.getContent() != null && details.getContent().getGroups() != null
            && details.getContent().getGroups().getGroups() != null)
      {
         for (Group g : details.getContent().getGroups().getGroups())
         {
            ShippingGroup group = ShippingGroup.fromId(g.getId());
            if (group != null)
            {
               result.add(group);
            }
         }
      }
      return result;
   }

   @Override
   public List<DeliveryType> getDeliveryTypes() throws XTCIException, XTCIServiceException
   {
      List<DeliveryType> result = new ArrayList<>();
      OrderingDetailsResponse details = getOrderingDetails();
      if (details.getContent() != null && details.getContent().getDeliveryTypes() != null
            && details.getContent().getDeliveryTypes().getDeliveryTypes() != null)
      {
         for (de.brilaro.cewe.xtci.model.DeliveryType d : details.getContent().getDeliveryTypes().getDeliveryTypes())
         {
            DeliveryType type = DeliveryType.fromId(d.getId());
            if (type != null)
            {
               result.add(type);
            }
         }
      }
      return result;
   }

   @Override
   public GenericKeyaccountsResponse getKeyaccounts(int parentKeyaccount, ShippingGroup shippingGroup, String code,
                                                    KeyaccountsVisibility visibility) throws XTCIException, XTCIServiceException
   {
      return xtci.getKeyaccounts(server, client, parentKeyaccount, shippingGroup.getId(), code, visibility);
   }

   @Override
   public byte[] getAddressLayouts() throws XTCIException, XTCIServiceException
   {
      return xtci.getAddressLayouts(server, client);
   }

   @Override
   public void updateSessionCreationArgs(List<String> args)
   {
      sessionCreationArgs = Collections.unmodifiableList(new ArrayList<>(args));
   }

   @Override
   public List<String> getSessionCreationArgs()
   {
      return sessionCreationArgs;
   }

   @Override
   public ListenableFuture<String> getURLSmartphoneCasesAsync()
   {
      return urlAsync("smartphone_cases");
   }

   @Override
   public ListenableFuture<String> getURLMoreAsync()
   {
      return urlAsync("more");
   }

   private ListenableFuture<String> urlAsync(final String type)
   {
      ListenableFutureTask<Void, String> task = ListenableFutureTask.create(() -> xtci.getKeyaccountUrl(server, client, type));
      executor.execute(task);
      return task;
   }

   @Override
   public synchronized void connect() throws XTCIException, XTCIServiceException
   {
      if (session == null)
      {
         session = xtci.createSession(server, client, pushToken, sessionCreationArgs);
      }
   }

   @Override
   public synchronized boolean isConnected()
   {
      return session != null;
   }

   @Override
   public synchronized void login(String login, String password) throws XTCIException, XTCIServiceException
   {
      connect();
      session = xtci.login(server, client, session.getSession(), login, password);
   }

   @Override
   public synchronized boolean isLoggedIn()
   {
      return session != null && session.isLoggedIn();
   }

   @Override
   public synchronized SessionInfo getSessionInfo()
   {
      return session;
   }

   @Override
   public synchronized void disconnect(List<SessionEndReason> reasons, SessionEndMode mode, String comment)
         throws XTCIException, XTCIServiceException
   {
      if (session != null)
      {
         String id = session.getSession();
         session = null;
         xtci.endSession(server, client, id, reasons, mode, comment);
      }
   }

   @Override
   public synchronized void updatePushToken(String pushToken) throws XTCIException, XTCIServiceException
   {
      this.pushToken = pushToken;
      if (session != null)
      {
         xtci.updatePushToken(server, client, session.getSession(), pushToken);
      }
   }

   @Override
   public CouponCampaign checkCoupon(String code) throws XTCIException, XTCIServiceException
   {
      return xtci.checkCoupon(server, client, code);
   }

   @Override
   public CouponData getCouponData(String code, CouponCampaign campaign) throws XTCIException, XTCIServiceException
   {
      return xtci.getCouponData(server, client, code, campaign);
   }
}
