package com.dorretor.funnywallpaper.rollingicon.fragments

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

class ProgressDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The crop keeps running after a back press, so the indicator stays until the save ends.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return ProgressBar(inflater.context)
    }

    companion object {
        fun getInstance(): ProgressDialogFragment = ProgressDialogFragment()
    }
}
