/*
 * Maps the session_info element: the session id, a logged-in flag and the login as attributes,
 * each with a getter and setter.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import java.io.Serializable;

/**
 * An XTCI session: its id and whether a user is logged in.
 */
@Root(name = "session_info")
public class SessionInfo implements Serializable
{
   @Attribute(name = "session")
   private String session;

   /**
    * This is a primitive boolean, so if the serializer sets nothing it stays false and reads as
    * not logged in.
    */
   @Attribute(name = "logged_in")
   private boolean loggedIn;

   @Attribute(name = "login")
   private String login;

   public String getSession()
   {
      return session;
   }

   public void setSession(String session)
   {
      this.session = session;
   }

   public boolean isLoggedIn()
   {
      return loggedIn;
   }

   public void setLoggedIn(boolean loggedIn)
   {
      this.loggedIn = loggedIn;
   }

   public String getLogin()
   {
      return login;
   }

   public void setLogin(String login)
   {
      this.login = login;
   }
}
