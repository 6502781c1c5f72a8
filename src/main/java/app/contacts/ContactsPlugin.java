package app.contacts;

import plugin.ActivityPlugin;

import android.app.Activity;
import android.net.Uri;

import checks.NullChecks;

import org.json.JSONObject;

/**
 * Serves "contacts" host URLs by handing them to ContactsHelper, which must be created in onAttach
 * first.
 */
public final class ContactsPlugin extends ActivityPlugin {

    private ContactsHelper contactsHelper;

    @Override
    public void onAttach(Activity activity, boolean isInitial) {
        NullChecks.checkParameter(activity, "activity");
        this.contactsHelper = new ContactsHelper(activity);
    }

    @Override
    public boolean handleUrl(Activity activity, Uri uri, JSONObject params, String argument) {
        try {
            NullChecks.checkParameter(activity, "activity");
            NullChecks.checkParameter(uri, "url");
            NullChecks.checkParameter(params, "params");
            // Any other host returns false so another plugin can take the URL.
            if (!NullChecks.areEqual(uri.getHost(), "contacts")) {
                return false;
            }
            // optString yields "" when "callback" is absent, and the callback senders then send
            // nothing.
            String callback = params.optString("callback");
            String path = uri.getPath();
            if (path != null) {
                // A hash match alone is not enough, so each case confirms the exact path with
                // equals.
                switch (path.hashCode()) {
                    case 491741488:
                        if (!path.equals("/pickContact")) {
                            // A hash collision with a different path is still reported as handled.
                            return true;
                        }
                        ContactsHelper pickHelper = contactsHelper;
                        if (pickHelper == null) {
                            NullChecks.throwUninitialized("contactsHelper");
                            pickHelper = null;
                        }
                        NullChecks.checkNotNull(callback);
                        pickHelper.pickContact(activity, callback);
                        return true;
                    case 1709796744:
                        if (!path.equals("/getPermissionStatus")) {
                            return true;
                        }
                        ContactsHelper statusHelper = contactsHelper;
                        if (statusHelper == null) {
                            NullChecks.throwUninitialized("contactsHelper");
                            statusHelper = null;
                        }
                        // Only "granted" or "denied" is reported, based on the helper's current
                        // permission check.
                        String status = statusHelper.hasContactsPermission(activity) ? "granted" : "denied";
                        ContactsReader contactsReader = ContactsReader.INSTANCE;
                        NullChecks.checkNotNull(callback);
                        JSONObject statusObject = new JSONObject().put("status", status);
                        NullChecks.checkExpression(statusObject, "put(...)");
                        contactsReader.sendCallbackResult(activity, callback, statusObject);
                        return true;
                    case 1808599898:
                        if (!path.equals("/getAll")) {
                            return true;
                        }
                        ContactsHelper allHelper = contactsHelper;
                        if (allHelper == null) {
                            NullChecks.throwUninitialized("contactsHelper");
                            allHelper = null;
                        }
                        NullChecks.checkNotNull(callback);
                        allHelper.getAllContacts(activity, callback);
                        return true;
                    // Unknown paths under the contacts host are claimed as handled without doing
                    // anything.
                    default:
                        return true;
                }
            }
            return true;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
