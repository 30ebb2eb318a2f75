// Replacement of the SoulPlanet library (never published to a registry): lays the adapter's planet views out
// on a sphere projected to the view (Fibonacci points), nearer planets larger.
package me.haowen.soulplanet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import me.haowen.soulplanet.adapter.PlanetAdapter;

public class SoulPlanetsView extends ViewGroup {

    private PlanetAdapter adapter;

    public SoulPlanetsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlanetAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(PlanetAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(getContext(), i, this));
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.max(1, Math.min(getMeasuredWidth(), getMeasuredHeight()) / 5);
        int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(spec, spec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        float cx = (r - l) / 2f;
        float cy = (b - t) / 2f;
        float radius = Math.min(cx, cy) * 0.8f;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            double y = 1 - (i + 0.5) * 2 / count;
            double ring = Math.sqrt(1 - y * y);
            double angle = i * Math.PI * (3 - Math.sqrt(5));
            double x = Math.cos(angle) * ring;
            double z = Math.sin(angle) * ring;
            float scale = (float) (0.6 + 0.4 * (z + 1) / 2);
            child.setScaleX(scale);
            child.setScaleY(scale);
            int left = (int) (cx + x * radius - child.getMeasuredWidth() / 2f);
            int top = (int) (cy + y * radius - child.getMeasuredHeight() / 2f);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
