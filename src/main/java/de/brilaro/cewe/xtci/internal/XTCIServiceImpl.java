/*
 * Turns the XTCI client's per-call methods into a stateful service by passing the fixed server and
 * client data on every call and keeping one session in this object. Session-bound methods get the
 * session id through connectedSession, which opens a session only when none is open. Later calls
 * reuse that session until disconnect or deleteUserAsync drops it, or logoutAsync replaces it. The
 * session, login name and login password are read and written under the lock on this. The async
 * variants run the same work as tasks on the executor, so a session may be opened on the
 * executor's thread. The push token and the session creation arguments are kept here and are used
 * each time a new session is created.
 */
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
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableFutureTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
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
   /**
    * Replaced as a whole, never changed in place, and volatile so that connect on any thread sees
    * the latest list; it is read only when a session is created, so an update affects the next
    * session, not the one already open.
    */
   private volatile List<String> sessionCreationArgs = Collections.emptyList();
   private String pushToken;
   /**
    * Null while no session is open; every access is under the lock on this.
    */
   private SessionInfo session;
   /**
    * Set by login and updateLoginAsync and cleared by logoutAsync and deleteUserAsync; disconnect
    * leaves these credentials as they are.
    */
   private String loginName;
   private String loginPassword;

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
      // Each call fetches the ordering details from the server again; nothing is cached.
      OrderingDetailsResponse details = getOrderingDetails();
      // If any level of the response is missing, the result is an empty list instead of an
      // exception.
      if (details.getContent() != null && details.getContent().getGroups() != null
            && details.getContent().getGroups().getGroups() != null)
      {
         for (Group g : details.getContent().getGroups().getGroups())
         {
            // Ids that fromId maps to null are skipped, so the result keeps the server's order but
            // may hold fewer entries than the response.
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
      // shippingGroup must not be null, because its id is read here before the call.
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
      // Copies the argument so that later changes by the caller don't reach the stored list; a
      // null list throws NullPointerException here.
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

   @Override
   public ListenableFuture<String> getURLMyAccountAsync()
   {
      return urlAsync("my_account");
   }

   private ListenableFuture<String> urlAsync(final String type)
   {
      // URL lookups pass no session id, so they work without connect.
      return async(() -> xtci.getKeyaccountUrl(server, client, type));
   }

   @Override
   public synchronized void connect() throws XTCIException, XTCIServiceException
   {
      // Only the first call creates a session; later calls keep it even if the push token or the
      // creation arguments have changed since.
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
      // connect ensures a session exists, so session is non-null here; the login result replaces
      // the session info, and the credentials are stored only after the server call returns
      // without throwing.
      session = xtci.login(server, client, session.getSession(), login, password);
      loginName = login;
      loginPassword = password;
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
         // The local session is cleared before it is ended on the server, so it is dropped even if
         // endSession throws, and the next connect opens a fresh one.
         session = null;
         xtci.endSession(server, client, id, reasons, mode, comment);
      }
   }

   @Override
   public synchronized void updatePushToken(String pushToken) throws XTCIException, XTCIServiceException
   {
      // Stored first, so a session created later uses the new token even when no session is open
      // now.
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

   @Override
   public synchronized String getSession()
   {
      return session == null ? null : session.getSession();
   }

   @Override
   public synchronized String getLoginName()
   {
      return loginName;
   }

   @Override
   public synchronized String getLoginPassword()
   {
      return loginPassword;
   }

   /**
    * The id of the open session, opening one when needed.
    */
   private synchronized String connectedSession() throws XTCIException, XTCIServiceException
   {
      connect();
      // connect and this read run under one lock, so no other thread can clear the session between
      // them.
      return session.getSession();
   }

   @Override
   public UserResponse getUser() throws XTCIException, XTCIServiceException
   {
      // connectedSession is evaluated before the server call and releases the lock on return, so
      // the request itself runs without holding the lock.
      return xtci.getUser(server, client, connectedSession());
   }

   @Override
   public ListenableFuture<UserResponse> getUserAsync()
   {
      return async(this::getUser);
   }

   @Override
   public ListenableFuture<Address> getBillingAddressAsync()
   {
      return async(() -> xtci.getUserAddress(server, client, connectedSession(), false));
   }

   @Override
   public ListenableFuture<Address> getShippingAddressAsync()
   {
      return async(() -> xtci.getUserAddress(server, client, connectedSession(), true));
   }

   @Override
   public ListenableFuture<Void> updateAddressAsync(de.brilaro.cewe.xtci.enums.AddressEnums.Type type, Address address)
   {
      return async(() ->
      {
         Map<String, String> fields = new HashMap<>();
         // Delivery maps to "shipping"; every other type maps to "billing".
         fields.put("address_type", type == de.brilaro.cewe.xtci.enums.AddressEnums.Type.Delivery ? "shipping" : "billing");
         // Null parts are sent as empty strings; only the type and these six parts are sent, not
         // the salutation, city part, state or country.
         fields.put("first_name", address.getFirstname() == null ? "" : address.getFirstname());
         fields.put("last_name", address.getLastname() == null ? "" : address.getLastname());
         fields.put("street", address.getStreet() == null ? "" : address.getStreet());
         fields.put("zip_code", address.getZip() == null ? "" : address.getZip());
         fields.put("city", address.getCity() == null ? "" : address.getCity());
         fields.put("iso_country", address.getIsoCountry() == null ? "" : address.getIsoCountry());
         // The session is looked up on the executor thread, so a session may be opened there.
         xtci.updateUser(server, client, connectedSession(), fields);
         return null;
      });
   }

   @Override
   public ListenableFuture<StoreLocation> getLastStoreAsync()
   {
      return async(() -> xtci.getLastStore(server, client, connectedSession()));
   }

   @Override
   public ListenableFuture<Void> logoutAsync()
   {
      return async(() -> {
         // The logout call runs outside the lock and only the state update is locked; the returned
         // SessionInfo becomes the session, so the service stays connected.
         SessionInfo info = xtci.logout(server, client, connectedSession());
         synchronized (this)
         {
            session = info;
            loginName = null;
            loginPassword = null;
         }
         return null;
      });
   }

   @Override
   public ListenableFuture<Void> deleteUserAsync()
   {
      return async(() -> {
         xtci.deleteUser(server, client, connectedSession());
         synchronized (this)
         {
            // Unlike logout, the session is dropped here, so the next session-bound call opens a
            // new one.
            session = null;
            loginName = null;
            loginPassword = null;
         }
         return null;
      });
   }

   @Override
   public void updateUserAcknowledgePaymentData(boolean acknowledged) throws XTCIException, XTCIServiceException
   {
      xtci.updateUserAcknowledgePaymentData(server, client, connectedSession(), acknowledged);
   }

   @Override
   public OrderFamilyCalculationResponse calculateOrder(OrderFamilyCalculationRequest request) throws XTCIException, XTCIServiceException
   {
      return xtci.calculateOrder(server, client, connectedSession(), request);
   }

   @Override
   public OrderInfoList getOrderInfo(String orderId) throws XTCIException, XTCIServiceException
   {
      return xtci.getOrderInfo(server, client, connectedSession(), orderId);
   }

   @Override
   public String uploadOrderData(byte[] data) throws XTCIException, XTCIServiceException
   {
      return xtci.uploadOrderData(server, client, connectedSession(), data);
   }

   @Override
   public List<String> placeOrder(OrderFamilyCalculationRequest request, Map<Integer, String> uploads, int paymentMethod)
         throws XTCIException, XTCIServiceException
   {
      return xtci.placeOrder(server, client, connectedSession(), request, uploads, paymentMethod);
   }

   @Override
   public ListenableFuture<Void> updateUserAsync(String login, String password, boolean acceptNewsletter)
   {
      Map<String, String> fields = new HashMap<>();
      // String.valueOf sends the flag as "true" or "false".
      fields.put("accept_newsletter", String.valueOf(acceptNewsletter));
      return updateLoginAsync(login, password, fields);
   }

   @Override
   public ListenableFuture<Void> updateUserAsync(String login, String password, boolean acceptNewsletter, boolean advertisingLock,
                                                 boolean reorderReminder, boolean acceptSurvey)
   {
      Map<String, String> fields = new HashMap<>();
      fields.put("accept_newsletter", String.valueOf(acceptNewsletter));
      fields.put("advertising_lock", String.valueOf(advertisingLock));
      fields.put("reorder_reminder", String.valueOf(reorderReminder));
      fields.put("accept_survey", String.valueOf(acceptSurvey));
      return updateLoginAsync(login, password, fields);
   }

   private ListenableFuture<Void> updateLoginAsync(String login, String password, Map<String, String> fields)
   {
      // Login and password are added to the caller's map before the task is scheduled, and the
      // task sends them together with the other fields.
      fields.put("login", login);
      fields.put("password", password);
      return async(() -> {
         xtci.updateUser(server, client, connectedSession(), fields);
         synchronized (this)
         {
            // The stored credentials change only after updateUser returns without throwing.
            loginName = login;
            loginPassword = password;
         }
         return null;
      });
   }

   @Override
   public void updateUser(LoyaltyPartnerData loyaltyData) throws XTCIException, XTCIServiceException
   {
      Map<String, String> fields = new HashMap<>();
      fields.put("loyalty_type", loyaltyData.getType());
      // A null number is sent as an empty string; the type is passed as it is.
      fields.put("loyalty_number", loyaltyData.getNumber() == null ? "" : loyaltyData.getNumber());
      xtci.updateUser(server, client, connectedSession(), fields);
   }

   @Override
   public void updateUserLastLocationId(String login, int locationId) throws XTCIException, XTCIServiceException
   {
      // A null login, or any login that differs from the stored name, throws before the server is
      // contacted; after logoutAsync the stored name is null, so every login throws.
      if (login == null || !login.equals(getLoginName()))
      {
         throw new XTCIException("not logged in as " + login);
      }
      xtci.updateUser(server, client, connectedSession(), java.util.Collections.singletonMap("last_location", String.valueOf(locationId)));
   }

   private <V> ListenableFuture<V> async(java.util.concurrent.Callable<V> call)
   {
      // The task handed to the executor is also the future returned, so the caller observes
      // exactly this run of the call.
      ListenableFutureTask<Void, V> task = ListenableFutureTask.create(call);
      executor.execute(task);
      return task;
   }
}
