/*
 * Shows the rules and terms as HTML with an accept checkbox and acts as an AppIntro policy slide.
 * The intro asks isPolicyRespected before moving on; while the box is unchecked it is refused and
 * onUserIllegallyRequestedNextPage shows a toast. A tap on a link in the text goes through
 * LinkMovementHandler, and both listener methods open the page for the link's text with
 * AppHelper.showInfoPage.
 */
package policy;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenlavan.memes.AppHelper;
import com.fenlavan.memes.LinkMovementHandler;
import com.fenlavan.memes.R;
import com.github.appintro.SlidePolicy;
import com.github.appintro.SlideSelectionListener;

/**
 * Last intro slide: the rules and terms, which the user has to accept (checkbox) before Done
 * closes the intro. A link opens the page through AppHelper.showInfoPage, as on the login screen.
 */
public class PolicySlide extends Fragment implements SlidePolicy, SlideSelectionListener {

    /**
     * Read each time the intro asks, so the box's live state decides.
     */
    CheckBox acceptBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.intro_policy, container, false);
        acceptBox = rootView.findViewById(R.id.cbRules);
        TextView txtRules = rootView.findViewById(R.id.txtRules);
        // fromHtml turns the string's anchors into URLSpans, which the movement handler finds on a
        // tap.
        txtRules.setText(Html.fromHtml(getString(R.string.str_rules_format)));
        txtRules.setMovementMethod(new LinkMovementHandler(new LinkMovementHandler.LinkListener() {
            @Override
            public void onLinkClick(String tag, LinkMovementHandler.LinkInfo info) {
                AppHelper.showInfoPage(requireContext(), tag);
            }

            @Override
            public void onLinkClick(String tag) {
                AppHelper.showInfoPage(requireContext(), tag);
            }
        }, requireContext()));
        return rootView;
    }

    @Override
    public boolean isPolicyRespected() {
        // Before the view exists there is no box, which counts as not accepted.
        return acceptBox != null && acceptBox.isChecked();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(requireContext(), R.string.str_have_accept_rules, Toast.LENGTH_SHORT).show();
    }

    /**
     * Selection of the slide needs no action here.
     */
    @Override
    public void onSlideSelected() {
    }

    @Override
    public void onSlideDeselected() {
    }
}
