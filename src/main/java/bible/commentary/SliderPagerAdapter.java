/*
 * Feeds the intro pager one PageFragment for each entry of pageIds. The entry, not the position,
 * picks the title and text from the intro_titles and intro_texts arrays. Pages with ids 1 to 4
 * show their button: ids 1 and 2 request a runtime permission through EasyPermissions with the
 * page's text as rationale. Id 3 opens the overlay permission screen and id 4 the app's details
 * screen, both for this package.
 */
package bible.commentary;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.List;

/**
 * The intro slider: one page per id, each with the title and text of that id. Pages 1 to 3 ask for
 * a permission and page 4 opens the app's settings.
 */
public class SliderPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page ids in display order, each of which must be a valid index into both intro arrays. E.g.
     * [0, 2, 4] gives three pages, the second of which asks for phone state.
     */
    private final List<Integer> pageIds;

    public SliderPagerAdapter(FragmentManager fragmentManager, int behavior, List<Integer> pageIds) {
        super(fragmentManager, behavior);
        this.pageIds = pageIds;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // Passed as an argument so that a fragment recreated by the system keeps its page.
        args.putInt("page", pageIds.get(position));
        PageFragment page = new PageFragment();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return pageIds.size();
    }

    public static class PageFragment extends Fragment {

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.intro_page, container, false);
            int page = requireArguments().getInt("page");
            ((TextView) view.findViewById(R.id.intro_title)).setText(getResources().getStringArray(R.array.intro_titles)[page]);
            ((TextView) view.findViewById(R.id.intro_text)).setText(getResources().getStringArray(R.array.intro_texts)[page]);
            Button button = view.findViewById(R.id.intro_button);
            // Ids outside 1 to 4 leave the button as the layout defines it, with no click handler.
            if (page >= 1 && page <= 4) {
                button.setVisibility(View.VISIBLE);
                if (page == 4) button.setText(R.string.open_settings);
                button.setOnClickListener(v -> askPermission(page));
            }
            return view;
        }

        private void askPermission(int page) {
            // The package: URI points both settings screens at this app.
            Uri packageUri = Uri.parse("package:" + requireContext().getPackageName());
            String rationale = getResources().getStringArray(R.array.intro_texts)[page];
            switch (page) {
                case 1:
                    // The page id doubles as the request code, so results for pages 1 and 2 can be
                    // told apart.
                    EasyPermissions.requestPermissions(this, rationale, page, Manifest.permission.ACCESS_COARSE_LOCATION);
                    break;
                case 2:
                    EasyPermissions.requestPermissions(this, rationale, page, Manifest.permission.READ_PHONE_STATE);
                    break;
                case 3:
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri));
                    break;
                case 4:
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri));
                    break;
            }
        }
    }
}
