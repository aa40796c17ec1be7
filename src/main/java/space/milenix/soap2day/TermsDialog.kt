/*
 * Shows the terms-of-service dialog and remembers acceptance in private shared preferences; it
 * also reuses the same layout for plain information dialogs. hasAcceptedTerms reads the flag that
 * the accept button writes through setTermsAccepted, so callers can check it before deciding
 * whether to call show.
 */
package space.milenix.soap2day

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

object TermsDialog {
    
    private const val PREFS_NAME = "terms_prefs"
    private const val KEY_TERMS_ACCEPTED = "terms_accepted"
    
    /**
     * Returns false until the accept button has been pressed at least once, because the flag
     * defaults to false and nothing here ever clears it.
     */
    fun hasAcceptedTerms(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_TERMS_ACCEPTED, false)
    }
    
    fun setTermsAccepted(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a check made right after this call sees true.
        prefs.edit().putBoolean(KEY_TERMS_ACCEPTED, true).apply()
    }
    
    fun show(
        activity: AppCompatActivity,
        onAccept: () -> Unit,
        onDecline: () -> Unit
    ) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_terms)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is not cancelable, so back or an outside tap cannot close it; the user must
        // press accept, decline or close.
        dialog.setCancelable(false)
        
        val titleText: TextView = dialog.findViewById(R.id.terms_title)
        val contentText: TextView = dialog.findViewById(R.id.terms_content)
        val acceptButton: Button = dialog.findViewById(R.id.accept_button)
        val declineButton: Button = dialog.findViewById(R.id.decline_button)
        val closeButton: View = dialog.findViewById(R.id.close_button)
        
        // Set content
        titleText.text = activity.getString(R.string.terms_of_service)
        contentText.text = activity.getString(R.string.terms_content)
        // ScrollingMovementMethod lets long terms text scroll inside its TextView.
        contentText.movementMethod = ScrollingMovementMethod()
        
        // Set up button listeners
        acceptButton.setOnClickListener {
            // The flag is saved before the dialog is dismissed and onAccept is called, so onAccept
            // already sees the terms as accepted.
            setTermsAccepted(activity)
            dialog.dismiss()
            onAccept()
        }
        
        declineButton.setOnClickListener {
            dialog.dismiss()
            onDecline()
        }
        
        // Closing counts as declining: onDecline runs and nothing is saved.
        closeButton.setOnClickListener {
            dialog.dismiss()
            onDecline()
        }
        
        dialog.show()
    }
    
    /**
     * Shows a given title and text in the terms layout. It stores nothing and runs no callback.
     */
    fun showInfo(activity: AppCompatActivity, title: String, content: String) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_terms)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Unlike show, this dialog may be dismissed by back or by an outside tap.
        dialog.setCancelable(true)
        
        val titleText: TextView = dialog.findViewById(R.id.terms_title)
        val contentText: TextView = dialog.findViewById(R.id.terms_content)
        val acceptButton: Button = dialog.findViewById(R.id.accept_button)
        val declineButton: Button = dialog.findViewById(R.id.decline_button)
        val buttonsLayout: View = dialog.findViewById(R.id.buttons_layout)
        val closeButton: View = dialog.findViewById(R.id.close_button)
        
        // Set content
        titleText.text = title
        contentText.text = content
        contentText.movementMethod = ScrollingMovementMethod()
        
        // Hide accept/decline buttons for info dialogs
        buttonsLayout.visibility = View.GONE
        
        closeButton.setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.show()
    }
}
