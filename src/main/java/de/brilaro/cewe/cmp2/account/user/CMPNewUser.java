/*
 * Holds the fields needed to create a new user, fixed at construction and exposed through getters,
 * and serializes them into a JSON object.
 */
package de.brilaro.cewe.cmp2.account.user;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The minimal required parameters for a new user to be created.
 */
public class CMPNewUser {
  @Nonnull
  private String locale;
  @Nonnull
  private String salutation;
  @Nonnull
  private String firstname;
  @Nonnull
  private String lastname;
  @Nonnull
  private String login;
  @Nonnull
  private String password;
  @Nonnull
  private String deviceName;
  /**
   * This default is always overwritten by the constructor argument.
   */
  private boolean acceptAgeCheck = false;
  @Nullable
  private String connectTokenXTCI;
  public CMPNewUser(@Nonnull String locale, @Nonnull String salutation, @Nonnull String firstname, @Nonnull String lastname, @Nonnull String login, @Nonnull String password, @Nonnull String deviceName, boolean acceptAgeCheck, @Nullable String connectToken) {
    this.locale = locale;
    this.salutation = salutation;
    this.firstname = firstname;
    this.lastname = lastname;
    this.login = login;
    this.password = password;
    this.deviceName = deviceName;
    this.acceptAgeCheck = acceptAgeCheck;
    this.connectTokenXTCI = connectToken;
  }

  /**
   * Builds a fresh object on each call; keys mirror the field names, except the optional token,
   * which is written as connectToken and only when non-null.
   */
  public JSONObject toJSON(){
    JSONObject json = new JSONObject();
    json.put("locale", locale);
    json.put("salutation", salutation);
    json.put("firstname", firstname);
    json.put("lastname", lastname);
    json.put("login", login);
    json.put("password", password);
    json.put("deviceName", deviceName);
    json.put("acceptAgeCheck", acceptAgeCheck);
    if(connectTokenXTCI!=null){
      json.put("connectToken", connectTokenXTCI);
    }
    // Added on every call and backed by no field, so callers cannot turn it off.
    json.put("createUploadOnlySession", true);
    return json;
  }

  @Nonnull
  public String getLocale() {
    return locale;
  }

  @Nonnull
  public String getSalutation() {
    return salutation;
  }

  @Nonnull
  public String getFirstname() {
    return firstname;
  }

  @Nonnull
  public String getLastname() {
    return lastname;
  }

  @Nonnull
  public String getLogin() {
    return login;
  }

  @Nonnull
  public String getPassword() {
    return password;
  }

  @Nonnull
  public String getDeviceName() {
    return deviceName;
  }

  public boolean isAcceptAgeCheck() {
    return acceptAgeCheck;
  }

  /**
   * Returns the value the constructor received as connectToken; toJSON writes it under the key
   * connectToken.
   */
  @Nullable
  public String getConnectTokenXTCI() {
    return connectTokenXTCI;
  }
}
