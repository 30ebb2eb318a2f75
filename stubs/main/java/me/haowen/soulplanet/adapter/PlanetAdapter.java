// Replacement of the SoulPlanet library (never published to a registry): the adapter a SoulPlanetsView shows.
package me.haowen.soulplanet.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class PlanetAdapter {
    public abstract int getCount();

    public abstract View getView(Context context, int position, ViewGroup parent);

    public abstract Object getItem(int position);

    public abstract int getPopularity(int position);

    public abstract void onThemeColorChanged(View view, int themeColor);
}
