package zendesk.support.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Zendesk Support SDK's help centre (not served by any registry here): only the
 * members this app calls. A plain screen that shows a title and, one line each, the ids of the
 * article categories it was opened for.
 */
public class HelpCenterActivity extends AppCompatActivity {

    private static final String EXTRA_CATEGORY_IDS = "zendesk.support.guide.CATEGORY_IDS";
    private static final String TITLE = "Help Center";

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TITLE);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(TITLE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        list.addView(title);

        for (long categoryId : getIntent().getLongArrayExtra(EXTRA_CATEGORY_IDS)) {
            TextView category = new TextView(this);
            category.setText("Category " + categoryId);
            list.addView(category);
        }
        setContentView(list);
    }

    /**
     * Collects what the help centre should show, then opens it.
     */
    public static class Builder {
        private final List<Long> categoryIds = new ArrayList<>();

        public Builder withArticlesForCategoryIds(Long... ids) {
            categoryIds.addAll(Arrays.asList(ids));
            return this;
        }

        public void show(Context context) {
            long[] ids = new long[categoryIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = categoryIds.get(i);
            }
            Intent intent = new Intent(context, HelpCenterActivity.class);
            intent.putExtra(EXTRA_CATEGORY_IDS, ids);
            context.startActivity(intent);
        }
    }
}
