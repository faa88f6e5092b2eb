/*
 * Shows a biography text, or a 'no item' message when the text is null or empty. setText can run
 * before or after the views exist: it stores the text, and update pushes it to whichever views are
 * present.
 */
package com.td.prisa.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.td.prisa.R;
import com.brivalor.util.StringUtil;

public class BiographyFragment extends Fragment
{
    private TextView mTextView;
    private TextView mEmptyTextView;
    private String mBiographyText;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Get view elements references
        View mainView = inflater.inflate(R.layout.prisaapp_biography, container, false);
        mTextView = (TextView) mainView.findViewById(R.id.textView_biography);
        mEmptyTextView = (TextView) mainView.findViewById(R.id.no_item_view);
        
        return mainView;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Reapplies text that setText stored before the views were inflated.
        update();
    }


    /**
     * Sets the biography text to display.
     * @param text Biography text.
     */
    public void setText(String text)
    {
        mBiographyText = text;
        update();
    }


    /**
     * Both views stay null until onCreateView runs, so the checks let setText be called early; for
     * "" the empty message is VISIBLE, and for any other non-null text it is GONE.
     */
    private void update() 
    {
        // Update the text
        if (mTextView != null)
            mTextView.setText(mBiographyText);
        
        // Display the 'no item' message if needed
        if (mEmptyTextView != null)
            mEmptyTextView.setVisibility(StringUtil.isNullOrEmpty(mBiographyText) ? View.VISIBLE : View.GONE);
    }
}
