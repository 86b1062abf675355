/*
 * Maps a user_response whose single content child carries the customer's login, consent and status
 * flags, and the photo packs. The flags are InnerElementBoolean objects, so each getter can return
 * null, and callers must check for it. Only hasAcknowledgedPaymentDatas turns that case into a
 * plain boolean. The photo packs sit in their own wrapper element, so they are reached by
 * getContent().getPhotopacks().getPhotopacks().
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * The logged-in customer as the XTCI server knows them: login, consents and photo packs.
 */
@Root(name = "user_response")
public class UserResponse implements Serializable
{
   /**
    * Holds every user field; the outer class only wraps it under the content element.
    */
   @Root(name = "content")
   public static class Content implements Serializable
   {
      @Element(name = "login")
      private InnerElementString login;

      @Element(name = "accept_newsletter")
      private InnerElementBoolean acceptNewsLetter;

      @Element(name = "accept_survey")
      private InnerElementBoolean acceptSurvey;

      @Element(name = "advertising_lock")
      private InnerElementBoolean advertisingLock;

      @Element(name = "reorder_reminder")
      private InnerElementBoolean reorderReminder;

      /**
       * Set for a customer who has defaulted on a payment; blockable payment methods are then not
       * offered.
       */
      @Element(name = "defaulting_user")
      private InnerElementBoolean defaultingUser;

      @Element(name = "acknowledged_payment_data")
      private InnerElementBoolean acknowledgedPaymentData;

      @Element(name = "photopacks")
      private Photopacks photopacks;

      public InnerElementString getLogin()
      {
         return login;
      }

      public InnerElementBoolean getAcceptNewsLetter()
      {
         return acceptNewsLetter;
      }

      public InnerElementBoolean getAcceptSurvey()
      {
         return acceptSurvey;
      }

      public InnerElementBoolean getAdvertisingLock()
      {
         return advertisingLock;
      }

      public InnerElementBoolean getReorderReminder()
      {
         return reorderReminder;
      }

      public InnerElementBoolean getDefaultingUser()
      {
         return defaultingUser;
      }

      /**
       * False when the server sends no acknowledged_payment_data.
       */
      public boolean hasAcknowledgedPaymentDatas()
      {
         // The null test comes first, so isValue is never called on a missing element; a present
         // element answers with its own value.
         return acknowledgedPaymentData != null && acknowledgedPaymentData.isValue();
      }

      public Photopacks getPhotopacks()
      {
         return photopacks;
      }
   }

   /**
    * Mirrors the XML nesting photopacks/photopack, standing between content and the individual
    * entries.
    */
   @Root(name = "photopacks")
   public static class Photopacks implements Serializable
   {
      @ElementList(entry = "photopack")
      private List<Photopack> photopacks;

      public List<Photopack> getPhotopacks()
      {
         return photopacks;
      }
   }

   /**
    * The only child of user_response; every lookup of user data goes through it.
    */
   @Element(name = "content")
   private Content content;

   public Content getContent()
   {
      return content;
   }
}
