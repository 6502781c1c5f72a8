/*
 * Routes "contacts" URLs from a web page to contact actions: onAttach builds the helper, and
 * handleUrl picks an action from the URL path and passes along the page's callback id.
 * Permission-status requests are answered at once through ContactsReader, while picking and
 * listing are left to the helper. onAttach must run before any handled action, because each action
 * first checks the helper and throws an uninitialized-property exception when it is still null.
 */
package app.contacts;

import plugin.ActivityPlugin;

import android.app.Activity;
import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ContactsPlugin extends ActivityPlugin {

    /**
     * Set only in onAttach; each later attach replaces it with a helper built for the new
     * activity.
     */
    private ContactsHelper contactsHelper;

    @Override
    public void onAttach(Activity activity, boolean isInitial) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.contactsHelper = new ContactsHelper(activity);
    }

    @Override
    public boolean handleUrl(Activity activity, Uri uri, JSONObject params, String argument) {
        try {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(uri, "url");
            Intrinsics.checkNotNullParameter(params, "params");
            // This is the only path that returns false; every URL with the "contacts" host is
            // reported as handled.
            if (!Intrinsics.areEqual(uri.getHost(), "contacts")) {
                return false;
            }
            // optString yields an empty string when "callback" is absent, so the null checks below
            // pass; ContactsReader's senders then return without running any script for an empty
            // id.
            String callback = params.optString("callback");
            String path = uri.getPath();
            if (path != null) {
                switch (path) {
                    case "/pickContact":
                        if (contactsHelper == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("contactsHelper");
                        }
                        Intrinsics.checkNotNull(callback);
                        contactsHelper.pickContact(activity, callback);
                        return true;
                    case "/getPermissionStatus":
                        if (contactsHelper == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("contactsHelper");
                        }
                        // For example, with the permission held the page receives
                        // {"status":"granted"}.
                        String status = contactsHelper.hasContactsPermission(activity) ? "granted" : "denied";
                        Intrinsics.checkNotNull(callback);
                        JSONObject statusObject = new JSONObject().put("status", status);
                        Intrinsics.checkNotNullExpressionValue(statusObject, "put(...)");
                        ContactsReader.INSTANCE.sendCallbackResult(activity, callback, statusObject);
                        return true;
                    case "/getAll":
                        if (contactsHelper == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("contactsHelper");
                        }
                        Intrinsics.checkNotNull(callback);
                        contactsHelper.getAllContacts(activity, callback);
                        return true;
                    // Unknown paths, and a null path below, still return true, claiming the URL
                    // though no action runs.
                    default:
                        return true;
                }
            }
            return true;
        } catch (Throwable throwable) {
            // sneakyThrow never returns; the throw only satisfies the compiler, and the caught
            // Throwable, checked or not, propagates unchanged.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
