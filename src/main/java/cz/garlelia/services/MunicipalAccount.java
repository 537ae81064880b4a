/*
 * Caches the signed-in user's account number and subscription expiry in the shared PREF_SETTINGS
 * file when campaign data arrives. updateFromCampaigns picks the user record whose id matches the
 * signed-in id, preferring the token's own user over users embedded in campaigns. update writes
 * that record only if the server and user still match the stored sign-in.
 */
package cz.garlelia.services;

import android.content.Context;
import android.content.SharedPreferences;

import cz.garlelia.models.Data;
import cz.garlelia.models.User;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Objects;

import java.util.List;

/**
 * Account number and subscription expiry of the signed-in user, cached from campaign responses.
 */
public final class MunicipalAccount {

  public static final String ACCOUNT_NUMBER = "municipal_account_number";
  public static final String VALID_UNTIL = "municipal_subscription_valid_until";

  private MunicipalAccount() { }

  static void updateFromCampaigns(
      Context context,
      String server,
      int userId,
      Data token,
      List<Data> campaigns
  ) {
    User user = token.getUser();
    if (user != null && Objects.equals(user.getID(), userId)) {
      update(context, server, userId, user);
      return;
    }
    for (Data data : campaigns) {
      User embedded = data.getUser();
      if (embedded != null && Objects.equals(embedded.getID(), userId)) {
        update(context, server, userId, embedded);
        return;
      }
    }
  }

  private static synchronized void update(
      Context context,
      String server,
      int userId,
      User user
  ) {
    if (user == null || !Objects.equals(user.getID(), userId)) { return; }

    SharedPreferences settings =
        context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);
    // A response that arrives after sign-out, or after a switch of server or user, is discarded
    // rather than overwriting the new account's values.
    if (!server.equals(settings.getString("PREF_SERVER", "")) ||
        userId != settings.getInt("PREF_USER_ID", 0)
    ) { return; }

    String accountNumber = user.getAccountNumber();
    String validUntil = user.getSubscriptionValidUntil();
    if (accountNumber != null) {
      accountNumber = accountNumber.trim();
      if (accountNumber.isEmpty()) { accountNumber = null; }
    }
    LocalDate expiry = parseDate(validUntil);
    String canonicalExpiry = expiry == null ? null : expiry.toString();
    // A blank account number and an unparseable date are stored as null, and putString with null
    // removes the key. Nothing is written when both values are unchanged.
    if (Objects.equals(accountNumber,
          settings.getString(ACCOUNT_NUMBER, null)) &&
        Objects.equals(canonicalExpiry,
          settings.getString(VALID_UNTIL, null))
    ) { return; }

    settings.edit()
        .putString(ACCOUNT_NUMBER, accountNumber)
        .putString(VALID_UNTIL, canonicalExpiry)
        .apply();
  }

  public static LocalDate parseDate(String value) {
    // The pattern demands exactly four, two and two digits. LocalDate.parse still rejects
    // impossible values such as month 13, which then yield null instead of an exception.
    if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) { return null; }
    try { return LocalDate.parse(value); }
    catch (DateTimeParseException ignored) { return null; }
  }

  public static synchronized void clear(Context context) {
    context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE)
        .edit()
        .remove(ACCOUNT_NUMBER)
        .remove(VALID_UNTIL)
        .apply();
  }

}
