/*
 * A two-button dialog that can't be cancelled. onCreateView fills the text and both button labels
 * from ChoiceDialogData. Each button dismisses the dialog before calling the listener with the
 * code given at construction, so one listener can tell several dialogs apart.
 */
package ru.cytador.tca.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import ru.cytador.tca.data.ChoiceDialogData
import ru.cytador.tca.databinding.FragmentChoiceDialogBinding

/**
 * A question with two answers; the answer goes to the listener with the dialog's code.
 */
class ChoiceDialog(
    private val data: ChoiceDialogData,
    private val listener: NoticeDialogListener,
    private val code: Int
) : DialogFragment() {

    interface NoticeDialogListener {
        fun onDialogPositiveClick(code: Int)
        fun onDialogNegativeClick(code: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Back presses and outside touches won't close it, leaving the two buttons as the way out.
        isCancelable = false
        val binding = FragmentChoiceDialogBinding.inflate(inflater)
        binding.textDialog.text = data.textDialog
        binding.choiceStorage.text = data.positiveText
        binding.choiceSD.text = data.negativeText
        binding.choiceStorage.setOnClickListener {
            // Dismissed before the callback, so a listener that opens another dialog or navigates
            // doesn't find this one still showing.
            dismiss()
            listener.onDialogPositiveClick(code)
        }
        binding.choiceSD.setOnClickListener {
            dismiss()
            listener.onDialogNegativeClick(code)
        }
        return binding.root
    }
}
