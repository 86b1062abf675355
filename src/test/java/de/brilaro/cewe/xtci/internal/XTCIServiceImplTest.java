package de.brilaro.cewe.xtci.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.model.CouponCampaign;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponseOrder;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xtcistub.XTCIStubServer;

/**
 * The order calculation of the XTCI client against the stub order server on localhost.
 */
public class XTCIServiceImplTest
{
   private XTCIStubServer server;
   private ExecutorService exec;
   private XTCIService xtci;
   private final XTCIImpl impl = new XTCIImpl();

   @Before
   public void setUp() throws Exception
   {
      server = new XTCIStubServer(0);
      server.start();
      exec = Executors.newCachedThreadPool();
      xtci = new XTCIServiceImpl(impl, XTCIServerData.fromString(server.getUrl(), false),
                                 new XTCIClientData(1000, Locale.GERMANY, InputSource.MOBILE_APP, "test", "test", "1", null), null, exec);
   }

   @After
   public void tearDown()
   {
      exec.shutdownNow();
      server.stop();
   }

   private static OrderFamilyCalculationRequest request(String coupon)
   {
      OrderFamilyCalculationRequest r = new OrderFamilyCalculationRequest();
      r.setOrderPositions(Arrays.asList(
            new OrderPosition(1, 1001, 2, Collections.singletonList(new OrderPositionPart(8101, 1, 0L))),
            new OrderPosition(2, 5001, 3, null)));
      CouponCampaign c = new CouponCampaign();
      c.setCode(coupon);
      r.setCouponCampaign(Collections.singletonList(c));
      return r;
   }

   @Test
   public void calculateOrderPricesThePositionsPerShippingGroup() throws Exception
   {
      OrderFamilyCalculationResponse response = xtci.calculateOrder(request("free"));

      // 2 x 2995 + 2 x 100 (extra pages of each book) + 3 x 149
      assertEquals(6637, response.getContent().getTotalProductsSum().getValue());
      assertEquals(5, response.getContent().getTotalProductsQuantity().getValue());
      assertEquals(500, response.getContent().getTotalCouponSum().getValue());
      // products + 495 shipping of the photo book group + 0 of the postcard group - coupon
      assertEquals(6632, response.getContent().getTotalBillSum().getValue());
      assertEquals(2, response.getContent().getOrders().size());
      OrderFamilyCalculationResponseOrder books = response.getContent().getOrders().get(0);
      assertEquals(495, (long) books.getTransfer().getPrice());
      assertEquals(6190 + 495 - 500, books.getBillSum().getValue());
      OrderPosition book = books.getOrderpositions().get(0);
      assertEquals(5990, book.getTotalPrice().longValue());
      assertEquals(100, book.getParts().getParts().get(0).getPrice().longValue());
   }

   @Test
   public void rejectedCouponCarriesItsCodeAndError() throws Exception
   {
      try
      {
         xtci.calculateOrder(request("nope"));
         fail();
      }
      catch (XTCIException e)
      {
         assertTrue(XTCIException.isCouponException(e));
         assertEquals("nope", e.getCouponCode());
         assertEquals(70, e.getErrorcode());
      }
   }

   @Test
   public void accountChangesApplyToTheLoggedInUser() throws Exception
   {
      xtci.login("demo@example.org", "demo");
      xtci.updateUserAsync("erika@example.org", "secret", false).get();

      assertEquals("erika@example.org", xtci.getLoginName());
      assertEquals("erika@example.org", xtci.getUser().getContent().getLogin().getValue());
      assertEquals(false, xtci.getUser().getContent().getAcceptNewsLetter().isValue());
      assertEquals("Oldenburg", xtci.getBillingAddressAsync().get().getCity());
      try
      {
         xtci.updateUserAsync("no mail", "secret", false).get();
         fail();
      }
      catch (java.util.concurrent.ExecutionException e)
      {
         assertTrue(XTCIException.isException(e, 5));
      }

      xtci.logoutAsync().get();
      assertEquals(null, xtci.getLoginName());
      try
      {
         xtci.getUser();
         fail();
      }
      catch (XTCIException e)
      {
         assertEquals(32, e.getErrorcode());
      }
   }

   @Test
   public void loggedRequestsDoNotShowThePassword() throws Exception
   {
      java.util.List<String> urls = new java.util.ArrayList<>();
      impl.setRequestCallback((url, body) -> urls.add(url));

      xtci.login("demo@example.org", "demo");

      assertTrue(urls.toString(), urls.stream().anyMatch(u -> u.contains("session_login?")));
      assertTrue(urls.toString(), urls.stream().noneMatch(u -> u.contains("password=demo")));
   }

   @Test
   public void placedOrdersNeedTheDataOfEveryPositionAndOnePerShippingGroup() throws Exception
   {
      xtci.login("demo@example.org", "demo");
      java.util.Map<Integer, String> uploads = new java.util.LinkedHashMap<>();
      uploads.put(1, xtci.uploadOrderData(new byte[]{1, 2, 3}));
      try
      {
         xtci.placeOrder(request("free"), uploads, PaymentMethod.BILL.getId());
         fail();
      }
      catch (XTCIException e)
      {
         assertEquals(50, e.getErrorcode());
      }
      uploads.put(2, xtci.uploadOrderData(new byte[]{4}));

      java.util.List<String> orders = xtci.placeOrder(request("free"), uploads, PaymentMethod.BILL.getId());

      // a photo book and postcards: two shipping groups
      assertEquals(2, orders.size());
      // the order status knows the orders placed (it answers 404 for an unknown order)
      xtci.getOrderInfo(orders.get(1));
   }
}
