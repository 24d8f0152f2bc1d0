/*
 * Static logging helpers that prefix each message with a caller tag, write every line under one
 * fixed Android log tag, and replace account names in content URIs with hash numbers before they
 * are logged. Verbose and debug calls write nothing unless HW_LOG is set, while info, warn, error
 * and wtf always write. For calls that carry a Throwable, sIsLogThrowable decides whether
 * android.util.Log gets the Throwable itself, which prints its stack trace, or whether
 * constructMessage appends only its simple class name. The static initializer sets both flags to
 * false, and only the private setters change them, so with these values the gated calls return 0
 * and throwables are reduced to class names.
 */
package com.android.baseutils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class LogUtils
{
	private static boolean sIsLogThrowable = false;
	private static boolean HW_LOG = false;
	/**
	 * Matches "GMT" followed by a sign and four digits at the very end of the string, and group 1
	 * captures the sign and digits.
	 */
	private static final Pattern DATE_CLEANUP_PATTERN_WRONG_TIMEZONE = Pattern.compile("GMT([-+]\\d{4})$");

	/**
	 * Runs once when the class loads, before any logging method can read the flags.
	 */
	static
	{
		setHwLog(false);
		setThrowableLogFlag(false);
	}

	/**
	 * Throwing here stops instances being made even through reflection, so every member is used
	 * statically.
	 */
	private LogUtils()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * 启用操作日志
	 */
	private static void setHwLog(boolean hwog)
	{
		HW_LOG = hwog;
	}

	private static void setThrowableLogFlag(boolean flag)
	{
		sIsLogThrowable = flag;
	}

	/**
	 * Reports whether the verbose and debug methods currently write anything.
	 */
	public static boolean getHwLog()
	{
		return HW_LOG;
	}

	/**
	 * Replaces the first path segment (the account) with its hash so the URI can be logged.
	 * @param uri uri has the accountid
	 * @return the uri string with the accountId hashed, or null if uri is null
	 */
	public static String contentUriToString(Uri uri)
	{
		return contentUriToString("LogUtils", uri);
	}

	public static String contentUriToString(String tag, Uri uri)
	{
		if (uri == null)
		{
			return null;
		}
		List<String> pathSegments = uri.getPathSegments();
		Uri.Builder builder = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).query(uri.getQuery()).fragment(uri.getFragment()).appendPath(sanitizeAccountName(pathSegments.isEmpty() ? "" : pathSegments.get(0)));
		for (int i = 1; i < pathSegments.size(); i++)
		{
			builder.appendPath(pathSegments.get(i));
		}
		return builder.toString();
	}

	/**
	 * Null or empty input returns "" without the "account:" prefix.
	 */
	public static String sanitizeAccountName(String sensitiveString)
	{
		if (TextUtils.isEmpty(sensitiveString))
		{
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("account:");
		sb.append(sanitizeName("LogUtils", sensitiveString));
		return sb.toString();
	}

	/**
	 * String.hashCode is deterministic, so the same name always gives the same number, and log
	 * lines for one account can be matched without showing the name. A negative hash keeps its
	 * minus sign.
	 */
	public static String sanitizeName(String tag, String sensitiveString)
	{
		if (TextUtils.isEmpty(sensitiveString))
		{
			return "";
		}
		return String.valueOf(sensitiveString.hashCode());
	}

	/**
	 * Formatting with Locale.ENGLISH keeps digits and separators the same on every device locale.
	 * The return value is what Log returns, or 0 when HW_LOG blocks the call.
	 */
	public static int verbose(String userTag, String format, Object... args)
	{
		if (!HW_LOG)
		{
			return 0;
		}
		return Log.i("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args)));
	}

	public static int verbose(String userTag, Throwable throwable, String format, Object... args)
	{
		if (!HW_LOG)
		{
			return 0;
		}
		return Log.i("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args)), throwable);
	}

	/**
	 * Debug output goes through Log.i, so once HW_LOG is on it appears at info priority, not debug
	 * priority.
	 */
	public static int debug(String userTag, String format, Object... args)
	{
		if (!HW_LOG)
		{
			return 0;
		}
		return Log.i("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args)));
	}

	public static int debug(String userTag, Throwable throwable, String format, Object... args)
	{
		if (!HW_LOG)
		{
			return 0;
		}
		return Log.i("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args)), throwable);
	}

	public static int info(String userTag, String format, Object... args)
	{
		return Log.i("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args)));
	}

	/**
	 * With sIsLogThrowable false, the exception is folded into the text as its class name only, so
	 * neither its message nor its stack trace reaches the log.
	 */
	public static int info(String userTag, Throwable throwable, String format, Object... args)
	{
		if (sIsLogThrowable)
		{
			return Log.i("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args)), throwable);
		}
		return Log.i("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args), throwable));
	}

	public static int warn(String userTag, String format, Object... args)
	{
		return Log.w("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args)));
	}

	public static int warn(String userTag, Throwable throwable, String format, Object... args)
	{
		if (sIsLogThrowable)
		{
			return Log.w("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args)), throwable);
		}
		return Log.w("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args), throwable));
	}

	public static int error(String userTag, String format, Object... args)
	{
		return Log.e("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args)));
	}

	public static int error(String userTag, Throwable throwable, String format, Object... args)
	{
		if (sIsLogThrowable)
		{
			return Log.e("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args)), throwable);
		}
		return Log.e("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args), throwable));
	}

	/**
	 * The new Error is passed only so that Log.d prints the stack trace of the caller. This call
	 * logs at debug priority and ignores HW_LOG.
	 */
	public static int wtf(String userTag, String format, Object... args)
	{
		return Log.d("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args)), new Error());
	}

	public static int wtf(String userTag, Throwable throwable, String format, Object... args)
	{
		if (sIsLogThrowable)
		{
			return Log.d("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args)), throwable);
		}
		return Log.d("HwEmailNewTag", constructMessage(userTag, String.format(Locale.ENGLISH, format, args), throwable));
	}

	/**
	 * Null or empty input is returned unchanged. Only a trailing match is rewritten, so a string
	 * ending "GMT+0800" ends "+0800" instead.
	 */
	public static String cleanUpMimeDate(String date)
	{
		if (TextUtils.isEmpty(date))
		{
			return date;
		}
		return DATE_CLEANUP_PATTERN_WRONG_TIMEZONE.matcher(date).replaceFirst("$1");
	}

	/**
	 * The overloads that take a plain message skip String.format, so text containing '%' is logged
	 * as it is, where the format overloads would read it as a format specifier.
	 */
	public static int verbose(String userTag, String message)
	{
		if (!HW_LOG)
		{
			return 0;
		}
		return Log.i("HwEmailNewTag", constructMessage(userTag, message));
	}

	public static int verbose(String userTag, String message, Throwable throwable)
	{
		if (!HW_LOG)
		{
			return 0;
		}
		return Log.i("HwEmailNewTag", constructMessage(userTag, message), throwable);
	}

	public static int debug(String userTag, String message)
	{
		if (!HW_LOG)
		{
			return 0;
		}
		return Log.i("HwEmailNewTag", constructMessage(userTag, message));
	}

	public static int debug(String userTag, String message, Throwable throwable)
	{
		if (!HW_LOG)
		{
			return 0;
		}
		return Log.i("HwEmailNewTag", constructMessage(userTag, message), throwable);
	}

	public static int info(String userTag, String message)
	{
		return Log.i("HwEmailNewTag", constructMessage(userTag, message));
	}

	public static int info(String userTag, String message, Throwable throwable)
	{
		if (sIsLogThrowable)
		{
			return Log.i("HwEmailNewTag", constructMessage(userTag, message), throwable);
		}
		return Log.i("HwEmailNewTag", constructMessage(userTag, message, throwable));
	}

	public static int warn(String userTag, String message)
	{
		return Log.w("HwEmailNewTag", constructMessage(userTag, message));
	}

	public static int warn(String userTag, String message, Throwable throwable)
	{
		if (sIsLogThrowable)
		{
			return Log.w("HwEmailNewTag", constructMessage(userTag, message), throwable);
		}
		return Log.w("HwEmailNewTag", constructMessage(userTag, message, throwable));
	}

	public static int error(String userTag, String message)
	{
		return Log.e("HwEmailNewTag", constructMessage(userTag, message));
	}

	public static int error(String userTag, String message, Throwable throwable)
	{
		if (sIsLogThrowable)
		{
			return Log.e("HwEmailNewTag", constructMessage(userTag, message), throwable);
		}
		return Log.e("HwEmailNewTag", constructMessage(userTag, message, throwable));
	}

	/** Short form of debug, used by the quick responses screen. */
	public static int d(String userTag, String format, Object... args)
	{
		return debug(userTag, format, args);
	}

	/** Short form of warn. */
	public static int w(String userTag, String format, Object... args)
	{
		return warn(userTag, format, args);
	}

	/** Short form of warn with the exception. */
	public static int w(String userTag, String message, Throwable throwable)
	{
		return warn(userTag, message, throwable);
	}

	/** Short form of error. */
	public static int e(String userTag, String format, Object... args)
	{
		return error(userTag, format, args);
	}

	/**
	 * Unlike the format overload of wtf, this one attaches no stack trace.
	 */
	public static int wtf(String userTag, String message)
	{
		return Log.d("HwEmailNewTag", constructMessage(userTag, message));
	}

	public static int wtf(String userTag, String message, Throwable throwable)
	{
		if (sIsLogThrowable)
		{
			return Log.d("HwEmailNewTag", constructMessage(userTag, message), throwable);
		}
		return Log.d("HwEmailNewTag", constructMessage(userTag, message, throwable));
	}

	/**
	 * Builds userTag, then "->", then the message, through StringBuilder, so a null tag or message
	 * appears as "null". For example, ("Sync", "failed", new IOException()) gives "Sync->failed,
	 * throwable class simple name: IOException".
	 */
	private static String constructMessage(String userTag, String message, Throwable throwable)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(userTag);
		sb.append("->");
		sb.append("");
		sb.append(message);
		if (throwable != null)
		{
			sb.append(", throwable class simple name: ");
			sb.append(throwable.getClass().getSimpleName());
		}
		return sb.toString();
	}

	private static String constructMessage(String userTag, String message)
	{
		return constructMessage(userTag, message, null);
	}

	/**
	 * A null intent returns the literal " empty " with its spaces, while an intent that has no
	 * action returns null.
	 */
	public static String getActionFromIntent(Intent intent)
	{
		if (intent != null)
		{
			return intent.getAction();
		}
		return " empty ";
	}

	/**
	 * A null object gives the same " empty " text, and an anonymous class gives an empty simple
	 * name.
	 */
	public static String getShortClassName(Object object)
	{
		if (object != null)
		{
			return object.getClass().getSimpleName();
		}
		return " empty ";
	}
}
