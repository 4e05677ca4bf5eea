package com.bribenor.bribenor

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Modal dialog for mandatory app updates.
 *
 * This dialog is displayed when a new app version is available and provides:
 * - Informative message about the new version
 * - Download button to trigger the update download
 * - Button state management (disabled + "İndiriliyor..." text during download)
 * - Progress bar visibility toggle for download status feedback
 * - Error recovery restoring button to initial state
 *
 * The dialog uses coroutines (Dispatchers.Main) for the async download operation.
 *
 * Usage:
 * ```
 * UpdateDialogFragment.newInstance("2.0.0")
 * ```
 */
class UpdateDialogFragment : DialogFragment() {

    private var newVersion: String? = null
    private lateinit var updateManager: UpdateManager

    companion object {
        /**
         * Creates a new instance of the update dialog with the specified version.
         *
         * @param newVersion The new app version to display in the dialog
         * @return A new configured UpdateDialogFragment instance
         */
        fun newInstance(newVersion: String): UpdateDialogFragment {
            val fragment = UpdateDialogFragment()
            val args = Bundle()
            // The key "version" has to match the key read back in onCreate.
            args.putString("version", newVersion)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Initializes the dialog fragment.
     *
     * 1. **Setting Non-Cancelable**: Configures the dialog to prevent dismissal through back button
     *    or outside tap.
     *
     * 2. **Retrieving Arguments**: Extracts the new version string from the dialog's arguments
     *    bundle, which was set during the newInstance() factory method.
     *
     * 3. **UpdateManager Initialization**: Creates an UpdateManager instance that will handle
     *    the download when triggered by the user.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false) // Make it modal - user cannot dismiss it
        // Arguments are kept across recreation, so the version comes back after a configuration
        // change. It is null only when the fragment is built without newInstance.
        newVersion = arguments?.getString("version")
        updateManager = UpdateManager(requireContext())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The parent is null because the AlertDialog supplies the container for this view.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null)

        val tvMessage = view.findViewById<TextView>(R.id.tvUpdateMessage)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        val btnUpdate = view.findViewById<Button>(R.id.btnUpdate)

        tvMessage.text = "Yeni sürüm $newVersion mevcut. Devam etmek için güncellemelisiniz."

        btnUpdate.setOnClickListener {
            // The button is disabled before the download starts, so repeated taps cannot start a
            // second download while one is running.
            btnUpdate.isEnabled = false
            btnUpdate.text = "İndiriliyor..."
            progressBar.visibility = View.VISIBLE

            // The fragment's scope runs on the main thread, so the failure branch can change the
            // views directly, and it is cancelled when the fragment is destroyed.
            lifecycleScope.launch {
                val downloaded = updateManager.downloadUpdate(newVersion!!)
                // Only a failed download resets the UI. After a successful download the button
                // stays disabled with the downloading text, so the user can retry only after a
                // failure.
                if (!downloaded) {
                    btnUpdate.isEnabled = true
                    btnUpdate.text = "Güncelle"
                    progressBar.visibility = View.GONE
                    tvMessage.text = "Güncelleme başarısız oldu. Lütfen tekrar deneyin."
                }
            }
        }

        // The dialog is also made non-cancelable here, matching onCreate, so back presses and
        // outside taps cannot close it.
        return AlertDialog.Builder(requireContext())
            .setView(view)
            .setCancelable(false)
            .create()
    }
}
