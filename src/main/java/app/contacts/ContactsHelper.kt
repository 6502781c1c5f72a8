/*
 * Reads the device's contacts into JSON and hands the outcome to ContactsReader under a string
 * callback name, either for every contact or for one contact the user picks. Both entry points go
 * through requestPermission, which stores a PermissionCallback and then calls it at once or
 * launches the READ_CONTACTS request. The launcher results come back through the companion
 * functions to whichever callback is stored at that moment. The pick path then stores a
 * PickCallback and launches the system picker. Contact reads run in the activity's lifecycleScope
 * on Dispatchers.IO, and results and errors are delivered on Dispatchers.Main.
 */
package app.contacts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both launchers are registered in the constructor, and the Activity Result API only accepts
 * registration before the activity reaches STARTED, so the helper must be built early in the
 * activity's life. The cast to ComponentActivity throws if the activity is not one.
 */
internal class ContactsHelper(activity: Activity) {
    /**
     * The listener gathers every contact once permission is held, and reports the result or an
     * error under the callback name.
     */
    fun getAllContacts(activity: Activity, callback: String) =
        requestPermission(activity, ContactsPermissionListener(activity, callback))

    /**
     * The check passes only for READ_CONTACTS, the one permission requested below, and it covers
     * both the picker and the full read.
     */
    fun hasContactsPermission(activity: Activity) = ContextCompat.checkSelfPermission(
        activity, Manifest.permission.READ_CONTACTS
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * The listener gets this helper so that it can start the picker after a grant.
     */
    fun pickContact(activity: Activity, callback: String) =
        requestPermission(activity, PickPermissionListener(activity, callback, this))

    /**
     * These private companion functions let the nested, non-inner listener classes and the
     * launcher lambdas reach the helper's private slots and launcher.
     */
    companion object {
        private const val TAG = "ContactsHelper"

        // A null slot drops the result without error.
        private fun deliverPermissionResult(helper: ContactsHelper, granted: Boolean) {
            helper.permissionCallback?.onPermissionResult(granted)
        }

        private fun deliverPickResult(helper: ContactsHelper, result: ActivityResult) {
            helper.pickCallback?.onResult(result)
        }

        // launchPicker is private, so PickPermissionListener reaches it only through this
        // function.
        private fun startPick(helper: ContactsHelper, callback: PickCallback) {
            helper.launchPicker(callback)
        }
    }

    /**
     * Each slot holds one pending callback, so a second request before the first result replaces
     * the first, and the later result goes to the newer listener.
     */
    private var permissionCallback: PermissionCallback? = null
    private var pickCallback: PickCallback? = null
    /**
     * Inside the lambda, this is the ContactsHelper under construction, so the grant result is
     * routed to whatever permissionCallback holds when it arrives.
     */
    private val permissionLauncher = (activity as ComponentActivity)
        .registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted -> deliverPermissionResult(this, granted) }

    /**
     * The picker result is routed through the pickCallback slot in the same way.
     */
    private val pickLauncher =
        (activity as ComponentActivity).registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            deliverPickResult(this, result)
        }

    /**
     * The callback is stored before launch so that the slot is already filled when the result
     * comes back.
     */
    private fun launchPicker(callback: PickCallback) {
        pickCallback = callback
        pickLauncher.launch(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI))
    }

    /**
     * The slot is filled before the check, so it also holds the callback that runs at once when
     * permission is already granted.
     */
    private fun requestPermission(activity: Activity, callback: PermissionCallback) {
        permissionCallback = callback
        // When permission is already held, the callback runs synchronously on the calling thread
        // and no dialog is shown.
        if (hasContactsPermission(activity)) {
            callback.onPermissionResult(true)
            return
        }

        permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }

    /**
     * The helper calls it with true when the permission is already held or was just granted, and
     * with false when the user denies it.
     */
    interface PermissionCallback {
        fun onPermissionResult(granted: Boolean)
    }

    /**
     * Builds one JSON object per contact from all of its data rows, then sends them as an array
     * under the key contacts.
     */
    class ContactsPermissionListener(
        private val activity: Activity,
        private val callback: String
    ) : PermissionCallback {
        /**
         * A denial ends the flow with an error and reads nothing.
         */
        override fun onPermissionResult(granted: Boolean) {
            if (!granted) {
                ContactsReader.INSTANCE.sendCallbackError(activity, callback, "Contacts permission not granted.")
                return
            }

            // lifecycleScope needs a LifecycleOwner. The local name shadows the field, so the
            // error path uses this.activity, the original reference.
            val activity = activity as? AppCompatActivity
            if (activity == null) {
                Log.e(TAG, "getAllContacts: onResult: Unable to cast activity to AppCompatActivity.")
                ContactsReader.INSTANCE.sendCallbackError(this.activity, callback, "Unexpected error occurred.")
                return
            }

            // The coroutine is tied to the activity's lifecycle, so it is cancelled if the
            // activity is destroyed before the read ends.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // Keys are contact IDs, and the map keeps insertion order, so the output
                    // follows the query's sort by CONTACT_ID.
                    val contactsMap = mutableMapOf<String, JSONObject>()
                    val mimeTypes = arrayOf(
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                    )
                    // Several of these constants name the same generic data column, so a row's
                    // MIMETYPE decides what a value means. That is also why Phone.TYPE can be read
                    // even though it is not listed.
                    val contactProjection = arrayOf(
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        ContactsContract.CommonDataKinds.Organization.COMPANY,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                        ContactsContract.CommonDataKinds.Event.START_DATE,
                        ContactsContract.CommonDataKinds.Event.TYPE,
                    )

                    // With six mime types this builds MIMETYPE IN (?, ?, ?, ?, ?, ?), and the
                    // mimeTypes array supplies the six bound values.
                    val mimeTypeSelection =
                        "${ContactsContract.Data.MIMETYPE} IN (${mimeTypes.joinToString { "?" }})"
                    // A null cursor skips the loop, so an empty array is sent. The use block
                    // closes the cursor even when an exception is thrown.
                    activity.contentResolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        contactProjection,
                        mimeTypeSelection,
                        mimeTypes,
                        "${ContactsContract.Data.CONTACT_ID} ASC"
                    )?.use { cursor ->
                        while (cursor.moveToNext()) {
                            val contactId = cursor.getString(
                                cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)
                            )
                            val mimetype =
                                cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE))

                            // The first row seen for a contact creates its object. Inside with,
                            // put, has and optJSONArray act on that contact's object.
                            with(contactsMap.getOrPut(contactId) { JSONObject() }) {
                                when (mimetype) {
                                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                                        val givenName = cursor.getString(
                                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
                                        )
                                        val familyName = cursor.getString(
                                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
                                        )
                                        // In org.json, putting a null value removes the key, so a
                                        // missing name part leaves no key. A later name row for
                                        // the same contact overwrites these fields.
                                        put("givenName", givenName)
                                        put("familyName", familyName)
                                    }

                                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE -> {
                                        val type = cursor.getInt(
                                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE)
                                        )
                                        // Events that are not birthdays are skipped and add no
                                        // key. A second birthday row overwrites the first.
                                        if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                                            val birthday = cursor.getString(
                                                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE)
                                            )
                                            put("birthday", birthday)
                                        }
                                    }

                                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                                        val companyName = cursor.getString(
                                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)
                                        )
                                        put("companyName", companyName)
                                    }

                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                                        val phoneNumber = cursor.getString(
                                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                        )
                                        val type = cursor.getInt(
                                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
                                        )
                                        // getTypeLabel returns the given custom label only for a
                                        // custom type. Otherwise it returns the system's resource
                                        // text, so on an English device a mobile number gets the
                                        // label MOBILE and a custom-typed one gets CUSTOM.
                                        val typeString = ContactsContract.CommonDataKinds.Phone
                                            .getTypeLabel(activity.resources, type, "Custom").toString()
                                            .uppercase(Locale.ROOT)
                                        val labeledPhone = JSONObject().apply {
                                            put("label", typeString)
                                            put("phoneNumber", phoneNumber)
                                        }
                                        // The array is created on a contact's first phone row, and
                                        // each later row appends to it, so a contact with two
                                        // numbers gets two entries.
                                        if (!has("phoneNumbers")) put("phoneNumbers", JSONArray())
                                        optJSONArray("phoneNumbers")?.put(labeledPhone)
                                    }

                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                                        val emailAddress = cursor.getString(
                                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)
                                        )
                                        val type = cursor.getInt(
                                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)
                                        )
                                        val typeString = ContactsContract.CommonDataKinds.Email
                                            .getTypeLabel(activity.resources, type, "Custom").toString()
                                            .uppercase(Locale.ROOT)
                                        val labeledEmail = JSONObject().apply {
                                            put("label", typeString)
                                            put("emailAddress", emailAddress)
                                        }
                                        if (!has("emailAddresses")) put("emailAddresses", JSONArray())
                                        optJSONArray("emailAddresses")?.put(labeledEmail)
                                    }

                                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> {
                                        val postalAddress = cursor.getString(
                                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)
                                        )
                                        val type = cursor.getInt(
                                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)
                                        )
                                        val typeString =
                                            ContactsContract.CommonDataKinds.StructuredPostal
                                                .getTypeLabel(activity.resources, type, "Custom")
                                                .toString().uppercase(Locale.ROOT)
                                        // Postal entries use the same label scheme as phones and
                                        // emails, with the address under postalAddress.
                                        val labeledPostalAddress = JSONObject().apply {
                                            put("postalAddress", postalAddress)
                                            put("label", typeString)
                                        }
                                        if (!has("postalAddresses")) put("postalAddresses", JSONArray())
                                        optJSONArray("postalAddresses")?.put(labeledPostalAddress)
                                    }
                                }
                            }
                        }
                    }

                    // Only contacts that had at least one matching row appear. The order follows
                    // the map.
                    val contactsArray = JSONArray()
                    contactsMap.values.forEach { contactsArray.put(it) }

                    // The result is sent on the main thread, and so is the error in the catch
                    // block below.
                    withContext(Dispatchers.Main) {
                        ContactsReader.INSTANCE.sendCallbackValue(activity, callback, "contacts", contactsArray)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "getAllContacts: onResult: ", e)
                    withContext(Dispatchers.Main) {
                        ContactsReader.INSTANCE.sendCallbackError(
                            activity, callback, e.message ?: "Unexpected error occurred."
                        )
                    }
                }
            }
        }
    }

    /**
     * Reports a denial as an error. After a grant it hands the helper a PickResultListener and
     * starts the picker.
     */
    class PickPermissionListener(
        private val activity: Activity,
        private val callback: String,
        private val helper: ContactsHelper
    ) : PermissionCallback {
        override fun onPermissionResult(granted: Boolean) {
            if (!granted) {
                ContactsReader.INSTANCE.sendCallbackError(activity, callback, "Contacts permission not granted.")
                return
            }

            // The picker is launched only after the grant, so the contact query that follows runs
            // with READ_CONTACTS held.
            startPick(helper, PickResultListener(activity, callback))
        }
    }

    /**
     * The helper calls it with the picker's ActivityResult, including its result code and the
     * returned Intent.
     */
    interface PickCallback {
        fun onResult(result: ActivityResult)
    }

    /**
     * Turns a picker result into one contact object, sent under the key contact.
     */
    class PickResultListener(
        private val activity: Activity,
        private val callback: String
    ) : PickCallback {
        override fun onResult(result: ActivityResult) {
            // Only RESULT_OK goes on to read the contact. A cancel and any other code each end
            // with an error, and the other-code message includes the code.
            when (result.resultCode) {
                Activity.RESULT_CANCELED -> {
                    ContactsReader.INSTANCE.sendCallbackError(activity, callback, "Cancelled by the user.")
                    return
                }

                // An empty branch lets control fall through to the read below.
                Activity.RESULT_OK -> {
                        // do nothing
                    }

                else -> {
                    ContactsReader.INSTANCE.sendCallbackError(
                        activity,
                        callback,
                        "Unexpected error occurred. Error code: ${result.resultCode}"
                    )
                    return
                }
            }

            // This uses the same cast and shadowing as the full read, and an error is sent under
            // the original reference.
            val activity = activity as? AppCompatActivity
            if (activity == null) {
                Log.e(TAG, "pickContact: onResult: Unable to cast activity to AppCompatActivity.")
                ContactsReader.INSTANCE.sendCallbackError(this.activity, callback, "Unexpected error occurred.")
                return
            }

            // The whole read, including the URI check, runs inside this IO coroutine.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // The picker returns the chosen contact's URI in the Intent's data. If it is
                    // absent, the coroutine ends here without calling back.
                    val contactUri = result.data?.data ?: return@launch
                    val contactJson = JSONObject()

                    val contentResolver = activity.contentResolver
                    // The query targets the single picked contact. If no row comes back,
                    // contactJson stays empty and an empty object is still sent.
                    contentResolver.query(
                        contactUri,
                        arrayOf(
                            ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME
                        ),
                        null,
                        null,
                        null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            // The contact ID drives each later lookup, done through ContactsReader
                            // with the same content resolver.
                            val contactId = cursor.getString(
                                cursor.getColumnIndex(ContactsContract.Contacts._ID)
                            )
                            // These three calls write into contactJson directly. The three puts
                            // below store returned values under the same keys that getAllContacts
                            // uses.
                            ContactsReader.INSTANCE.addName(contactId, contentResolver, contactJson)
                            ContactsReader.INSTANCE.addBirthday(contactId, contentResolver, contactJson)
                            ContactsReader.INSTANCE.addCompanyName(contactId, contentResolver, contactJson)
                            contactJson.put(
                                "phoneNumbers", ContactsReader.INSTANCE.getPhoneNumbers(
                                    activity, contactId, contentResolver
                                )
                            )
                            contactJson.put(
                                "emailAddresses", ContactsReader.INSTANCE.getEmailAddresses(
                                    activity, contactId, contentResolver
                                )
                            )
                            contactJson.put(
                                "postalAddresses", ContactsReader.INSTANCE.getPostalAddresses(
                                    activity, contactId, contentResolver
                                )
                            )
                        }
                    }

                    // The finished object is sent on the main thread. Failures below are logged
                    // and reported as the exception message, or as a generic text when the message
                    // is null.
                    withContext(Dispatchers.Main) {
                        ContactsReader.INSTANCE.sendCallbackValue(activity, callback, "contact", contactJson)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "pickContact: onResult: ", e)
                    withContext(Dispatchers.Main) {
                        ContactsReader.INSTANCE.sendCallbackError(
                            activity, callback, e.message ?: "Unexpected error occurred."
                        )
                    }
                }
            }
        }
    }
}
