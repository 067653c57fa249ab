/*
 * Shows a dialog with a grid of colour strip codes, using the dialog theme set in the constructor.
 * The grid is filled by a ColourStripAdapter built from the host activity after the layout is
 * inflated into the container.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.adapters.ColourStripAdapter;

/**
 * Dialog that shows the colour strip code dialog.
 */
public class ColourStripCodeDialog extends DialogFragment {

  private View view;
  GridView grid;

  public ColourStripCodeDialog() {
    setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.colour_strip_code_dialog_popup, container);
    getDialog().setTitle(R.string.colour_strip_code_dialog_title);

    grid=(GridView)view.findViewById(R.id.gridView);
    // The adapter gets the activity as its context.
    grid.setAdapter(new ColourStripAdapter(getActivity()));

    return view;
  }

}
