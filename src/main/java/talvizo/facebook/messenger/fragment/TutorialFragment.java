/*
 * Shows one page of a tutorial. The static factory puts a text resource id, a title resource id
 * and a page index into the arguments bundle, and onCreate copies them into fields. onCreateView
 * picks a layout by page index, and onViewCreated fills the two text views from the stored ids.
 */
package talvizo.facebook.messenger.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import talvizo.facebook.messenger.R;

public class TutorialFragment extends Fragment{
    private static final String PAGE = "page";
    public static final String TEXT_KEY = "tutorial_text_key";
    public static final String TITLE_KEY = "tutorial_title_key";

    private TextView textView;
    private TextView titleView;

    private int textResourceId;
    private int titleResourceId;
    private int mPage;

    /**
     * Kept empty because the framework recreates fragments through this constructor and then
     * restores the arguments bundle.
     */
    public TutorialFragment(){}

    public static TutorialFragment instantiate(int resId, int titleResId, int page){
        TutorialFragment fragment = new TutorialFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(TEXT_KEY, resId);
        bundle.putInt(PAGE, page);
        bundle.putInt(TITLE_KEY, titleResId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            textResourceId = getArguments().getInt(TEXT_KEY);
            titleResourceId = getArguments().getInt(TITLE_KEY);
            mPage = getArguments().getInt(PAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int id;
        // Pages 0 and 1 get their own layouts, and any other value, including negatives, falls to
        // the third; page 5 inflates fragment_tutorial3.
        switch (mPage){
            case 0 : id = R.layout.fragment_tutorial1;
                break;
            case 1 : id = R.layout.fragment_tutorial2;
                break;
            default: id = R.layout.fragment_tutorial3;
        }
        View view = inflater.inflate(id, container, false);
        // Stores the page index as a boxed Integer, so it can be read back from the view alone.
        view.setTag(mPage);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every layout chosen above must contain both ids, or the lookup yields null.
        textView = view.findViewById(R.id.text_view_tutorial);
        textView.setText(textResourceId);
        titleView = view.findViewById(R.id.tutorial_title);
        titleView.setText(titleResourceId);
    }
}
