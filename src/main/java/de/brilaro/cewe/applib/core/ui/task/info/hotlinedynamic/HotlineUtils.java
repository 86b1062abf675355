/*
 * Builds the HTML-formatted hotline texts shown to users from a HotlineDynamic model, and keeps a
 * small ticket file that those texts read. getShortServiceText summarises only the first phone's
 * first availability. getServiceText lists every email as a prefilled mailto link, every phone
 * with its periods, an optional FAQ link and cost footnotes. Day and time labels come from
 * UIController's formatDay and formatClockTime, and each result goes through Html.fromHtml, so the
 * builders emit "<br/>" instead of newlines. appendTicketCodeToLogFile writes the file whose last
 * line getServiceText adds to email bodies.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import de.brilaro.cewe.applib.core.AppLibSpecificsFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.Supportiety;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class HotlineUtils {

	/**
	 * File name in the app's private files directory, shared by the writer
	 * appendTicketCodeToLogFile and the reader in getServiceText.
	 */
	private static String		LOG_TICKET_CODE_TXT	= "lastCrashes.txt";

	public static Spanned getShortServiceText(UIController controller, HotlineDynamic hotlineDynamic) {
		// Defaults to appending the contact-channel sentence and to using controller-formatted day
		// names instead of locale weekday abbreviations.
		return getShortServiceText(controller, hotlineDynamic, true, false);
	}

	public static Spanned getShortServiceText(UIController controller, HotlineDynamic hotlineDynamic, boolean appendByPhoneAndEmail, boolean useWeekdays) {
		Context context = controller.getContext();
		final StringBuilder sb = new StringBuilder();

		// This branch runs only when the first availability of the first phone has exactly one
		// period, so the loop below runs once. With more periods the else branch prints a day
		// count instead, and with none the result is empty.
		if (hotlineDynamic.getPhones().size() > 0 && hotlineDynamic.getPhones().get(0).getHotlineAvailabilities().size() > 0
				&& hotlineDynamic.getPhones().get(0).getHotlineAvailabilities().get(0).getAvailabilityPeriodList().size() == 1) {
			for (HotlineAvailabilityPeriod availabilityPeriod : hotlineDynamic.getPhones().get(0).getHotlineAvailabilities().get(0).getAvailabilityPeriodList()) {

				Integer dayFrom = availabilityPeriod.getDayFrom();
				Integer dayTo = availabilityPeriod.getDayTo();

				if (!useWeekdays) {
					String dayText1 = controller.formatDay(dayFrom);
					String dayText2 = controller.formatDay(dayTo);
					if (dayFrom.intValue() == dayTo.intValue()) {
						sb.append(context.getString(R.string.hotline_detail_interval_day, dayText1));
					} else {
						sb.append(context.getString(R.string.hotline_detail_interval_days, dayText1, dayText2));
					}

					sb.append("<br/>");
				} else {
					// shift to Calendar.DAY_OF_WEEK numbering and wrap days over 7
					dayFrom += 1;
					while (dayFrom > 7) {
						dayFrom -= 7;
					}
					// For example, a day of 7 becomes 8 and wraps to 1, which is Calendar.SUNDAY.
					dayTo += 1;
					while (dayTo > 7) {
						dayTo -= 7;
					}

					// "EE" gives the short weekday name in the default locale.
					SimpleDateFormat weekdayFormat = new SimpleDateFormat("EE");
					Calendar currentDate = Calendar.getInstance();
					// Walks forward from today to the first matching weekday. The second loop
					// continues from there, so a range such as Friday to Monday wraps over the
					// week end.
					while (currentDate.get(Calendar.DAY_OF_WEEK) != dayFrom) {
						currentDate.add(Calendar.DAY_OF_WEEK, 1);
					}

					String dayText1 = weekdayFormat.format(currentDate.getTime());

					while (currentDate.get(Calendar.DAY_OF_WEEK) != dayTo) {
						currentDate.add(Calendar.DAY_OF_WEEK, 1);
					}

					String dayText2 = weekdayFormat.format(currentDate.getTime());

					sb.append(String.format("%s - %s ", dayText1, dayText2));
				}

				String timeText1 = controller.formatClockTime(availabilityPeriod.getTimeFrom());
				String timeText2 = controller.formatClockTime(availabilityPeriod.getTimeTo());

				// The third format argument is passed empty, so no suffix follows the time range.
				sb.append(context.getString(R.string.hotline_detail_interval_times, timeText1, timeText2, ""));

				sb.append("<br/>");
			}

			if (appendByPhoneAndEmail) {
				sb.append(context.getString(R.string.hotline_by_phone_and_email));
			}
		} else if (hotlineDynamic.getPhones().size() > 0 && hotlineDynamic.getPhones().get(0).getHotlineAvailabilities().size() > 0
				&& hotlineDynamic.getPhones().get(0).getHotlineAvailabilities().get(0).getAvailabilityPeriodList().size() > 0) {
			List<HotlineAvailabilityPeriod> availabilityPeriodList = hotlineDynamic.getPhones().get(0).getHotlineAvailabilities().get(0)
					.getAvailabilityPeriodList();

			// get all supported days
			Set<Integer> supportedDays = new HashSet<>();
			for (HotlineAvailabilityPeriod availabilityPeriod : availabilityPeriodList) {
				// Min and max let a period given in reverse order still count its days. For
				// example, periods 1-5 and 6-6 give the set {1..6}, and the duplicates from
				// overlapping periods collapse in the set.
				int minDay = Math.min(availabilityPeriod.getDayFrom(), availabilityPeriod.getDayTo());
				int maxDay = Math.max(availabilityPeriod.getDayFrom(), availabilityPeriod.getDayTo());

				for (int i = minDay; i <= maxDay; i++) {
					supportedDays.add(i);
				}
			}

			int amountOfSupportedDays = supportedDays.size();

			if (amountOfSupportedDays > 0) {
				sb.append(context.getResources().getQuantityString(R.plurals.x_days_per_week, amountOfSupportedDays, amountOfSupportedDays));

				if (!useWeekdays) {
					sb.append("<br/>");
				} else {
					sb.append(" ");
				}
			}

			boolean isEmailAvailable = hotlineDynamic.getEmails() != null && hotlineDynamic.getEmails().size() > 0;
			// Inside this branch phones are already known to be non-empty, so the sentence is
			// either phone-and-email or phone-only.
			boolean isPhoneAvailable = hotlineDynamic.getPhones() != null && hotlineDynamic.getPhones().size() > 0;

			if (appendByPhoneAndEmail) {
				if (isEmailAvailable && isPhoneAvailable) {
					sb.append(context.getString(R.string.hotline_by_phone_and_email));
				} else if (isEmailAvailable) {
					sb.append(context.getString(R.string.hotline_by_email));
				} else if (isPhoneAvailable) {
					sb.append(context.getString(R.string.hotline_by_phone));
				}
			}
		}

		return Html.fromHtml(sb.toString());
	}

	public static Spanned getServiceText(UIController controller, HotlineDynamic hotlineDynamic) {
		final Context context = controller.getContext();
		String linkCustomerService = hotlineDynamic.getLinkCustomerService();
		final StringBuilder sb = new StringBuilder();
		final StringBuilder sbDisclaim = new StringBuilder();

		int stringID = -1;
		// Only the first email is checked here. Later entries with a null address are skipped
		// inside the loop.
		if (!isEmailEmpty(hotlineDynamic)) {

			boolean firstEmail = true;
			String emailLink = "";

			for (HotlineEmailDynamic email : hotlineDynamic.getEmails()) {
				String emailAdress = email.getAddress();
				if (emailAdress == null)
					continue;
				String first = emailAdress.split("\\?")[0];
				String emailLkLost = context.getString(R.string.hotline_detail_mailto, emailAdress, first);

				// App name, version and device data are fetched again for each email, and all of
				// them end up in the same body text.
				String appName = AppLibSpecificsFactory.getAppSpecifics().getAppName(context);
				String versionName = AppLibSpecificsFactory.getAppSpecifics().getVersionName();
				String versionCode = "";
				try {
					versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					LoggerFactory.getLogger(HotlineUtils.class).error("Package not found", e);
				}
				String model = Build.MANUFACTURER + " " + Build.MODEL;
				String android = "Android " + Build.VERSION.RELEASE;

				String lastCrashCode = null;
				try {
					// The last line of the file becomes the crash code. A missing file leaves it
					// null and the body gets no crash line.
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(context.openFileInput(LOG_TICKET_CODE_TXT)));
					List<String> lines = new ArrayList<String>();
					String currentLine;
					while ((currentLine = bufferedReader.readLine()) != null) {
						lines.add(currentLine);
					}

					bufferedReader.close();

					if (!lines.isEmpty())
						lastCrashCode = lines.get(lines.size() - 1);
				} catch (FileNotFoundException e) {
					// no crash code recorded yet
				} catch (IOException e) {
					LoggerFactory.getLogger(HotlineUtils.class).error("error by reader file", e);
				}

				// "%0D%0A" is a URL-encoded CRLF, which separates the lines of the prefilled mail
				// body.
				String body = "?subject=" + String.format(context.getString(R.string.hotline_email_subject), appName) + "&body=" + appName + "%0D%0A" + versionName + " "
						+ versionCode + "%0D%0A" + android + "%0D%0A" + model + "%0D%0A";
				if (lastCrashCode != null) {
					body += "Last Crash Code: " + lastCrashCode + "%0D%0A";
				}
				body += "===============%0D%0A%0D%0A";

				// Splices the query string in before the last apostrophe of the mailto resource
				// text. That text must contain an apostrophe, because otherwise lastIndexOf
				// returns -1 and substring(0, -1) throws.
				int pos = emailLkLost.lastIndexOf("'");
				String[] splits = {emailLkLost.substring(0, pos), emailLkLost.substring(pos)};
				String bodyTmp = splits[0] + body + splits[1];

				if (firstEmail) {
					emailLink += bodyTmp;
				} else {
					// Links after the first are separated by a comma and a line break.
					emailLink += ",<br/>" + bodyTmp;
				}
				firstEmail = false;
			}

			sb.append(context.getString(R.string.hotline_detail_mailto_teaser));
			sb.append("<br/>");

			sb.append(emailLink);
			sb.append("<br/>");
			sb.append("<br/>");

			// The phone heading wording depends on whether an email was listed before it.
			stringID = R.string.hotline_detail_number_also;
		} else {
			stringID = R.string.hotline_detail_number_only;
		}

		for (HotlinePhoneDynamic hotlinePhone : hotlineDynamic.getPhones()) {
			// The disclaimer is computed before the null-number check, so an unknown disclaimer
			// type throws even for a phone that is skipped.
			String disclaim = getCostDisclaimerText(context, hotlinePhone);

			if (hotlinePhone.getNumber() == null)
				continue;

			// The first argument strips slashes and spaces for dialing, while the second keeps the
			// raw number for display. For example, "0441 / 12 34" becomes "04411234".
			sb.append(context.getString(stringID, hotlinePhone.getNumber().replace("/", "").replace(" ", ""), hotlinePhone.getNumber()));

			// The asterisk marks the phone, and the matching footnote is collected in sbDisclaim
			// so all footnotes appear at the very end, after the FAQ link.
			if (disclaim.length() > 0) {
				sb.append("*");
			}

			sb.append("<br/>");

			if (disclaim.length() > 0) {
				sbDisclaim.append("<br/><br/>*<small>");
				sbDisclaim.append(disclaim);
				sbDisclaim.append("</small>");
			}

			sb.append("<br/>");

			for (HotlineAvailability hotlineAvailability : hotlinePhone.getHotlineAvailabilities()) {
				for (HotlineAvailabilityPeriod availabilityPeriod : hotlineAvailability.getAvailabilityPeriodList()) {
					Integer dayFrom = availabilityPeriod.getDayFrom();
					Integer dayTo = availabilityPeriod.getDayTo();

					String dayText1 = controller.formatDay(dayFrom);
					String dayText2 = controller.formatDay(dayTo);
					if (dayFrom.intValue() == dayTo.intValue()) {
						sb.append(context.getString(R.string.hotline_detail_interval_day, dayText1));
					} else {
						sb.append(context.getString(R.string.hotline_detail_interval_days, dayText1, dayText2));
					}

					String timeText1 = controller.formatClockTime(availabilityPeriod.getTimeFrom());
					String timeText2 = controller.formatClockTime(availabilityPeriod.getTimeTo());

					sb.append(" ");
					sb.append(context.getString(R.string.hotline_detail_interval_times, timeText1, timeText2, ""));

					sb.append("<br/>");
				}
			}
		}

		if (linkCustomerService != null) {
			sb.append("<br/>");
			sb.append(context.getString(R.string.hotline_detail_link_faq, linkCustomerService));
		}

		if (sbDisclaim.toString().length() > 0) {
			sb.append(sbDisclaim);
		}

		return Html.fromHtml(sb.toString());
	}

	private static boolean isEmailEmpty(HotlineDynamic hotlineDynamic) {
		// Any null or empty first email address counts as having no email, whatever the later
		// entries hold.
		return hotlineDynamic.getEmails() == null || hotlineDynamic.getEmails().size() == 0 || hotlineDynamic.getEmails().get(0).getAddress() == null
				|| hotlineDynamic.getEmails().get(0).getAddress().length() == 0;
	}

	private static String getCostDisclaimerText(Context context, HotlinePhoneDynamic hotlinePhone) {
		// Only the first cost entry is used. No entry, or one without a disclaimer type, yields an
		// empty string, which means no asterisk and no footnote.
		if (hotlinePhone.getHotlineCostsDynamicList().isEmpty() || hotlinePhone.getHotlineCostsDynamicList().get(0).getDisclaimerType() == null) {
			return "";
		}

		HotlineCostsDynamic hotlineCostsDynamic = hotlinePhone.getHotlineCostsDynamicList().get(0);
		switch (hotlineCostsDynamic.getDisclaimerType()) {
			case COMMON:
				return context.getString(R.string.hotline_costdisclaimer_all_national_rate);
			case MOBILE_VARYING:
				return context.getString(R.string.hotline_costdisclaimer_landline_x_mobile_varying, hotlineCostsDynamic.getLandlineCosts().getCostString(context));
			case LANDLINE_FREE:
				return context.getString(R.string.hotline_costdisclaimer_landline_free);
			case ALL_NATIONAL_RATE:
				return "TODO";
			default:
				// Any disclaimer type not handled above aborts the whole text build with a
				// RuntimeException.
				throw new RuntimeException("unkown disclaimer: " + hotlinePhone.getHotlineCostsDynamicList().get(0).getDisclaimerType());
		}
	}

	private static String getAvailabilityDisclaimerText(Context context, HotlineAvailability hotlineAvailability) {

		// Returns an empty string when no disclaimer type is set. Any type other than the two
		// cases below throws.
		if (hotlineAvailability.getDisclaimerType() == null) {
			return "";
		}

		switch (hotlineAvailability.getDisclaimerType()) {
			case EXCLUDE_BANK_HOLIDAYS:
				return "TODO";
			case EXTENDED_XMAS:
				return "TODO";
			default:
				throw new RuntimeException("unkown disclaimer: " + hotlineAvailability.getDisclaimerType());
		}
	}

	/**
	 * Writes the ticket id and a newline into the file that getServiceText reads. I/O errors are
	 * only printed, so the caller never learns of a failure.
	 */
	public static void appendTicketCodeToLogFile(Supportiety.Ticket ticket, Context context) {
		File file = new File(context.getFilesDir(), LOG_TICKET_CODE_TXT);
		try {
			if (!file.exists())
				file.createNewFile();

			// openFileOutput with MODE_PRIVATE targets the same files directory as the File above,
			// keeping the file private to the app.
			BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(LOG_TICKET_CODE_TXT, Context.MODE_PRIVATE)));
			bufferedWriter.append(ticket.getId()).append("\n");
			bufferedWriter.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
