// Replacement of the SoulPlanet library (never published to a registry): one planet, a coloured disc with its
// sign, and the match text below it.
package me.haowen.soulplanet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class PlanetView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String sign = "";
    private String match = "";
    private int starColor = Color.LTGRAY;
    private int matchColor = Color.DKGRAY;
    private boolean hasShadow;

    public PlanetView(Context context) {
        super(context);
        paint.setTextSize(24f);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSign(String sign) {
        this.sign = sign;
        invalidate();
    }

    public void setStarColor(int color) {
        starColor = color;
        invalidate();
    }

    public void setHasShadow(boolean hasShadow) {
        this.hasShadow = hasShadow;
        invalidate();
    }

    public void setMatch(String percent, String describe) {
        match = percent + " " + describe;
        invalidate();
    }

    public void setMatchColor(int color) {
        matchColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        paint.setColor(starColor | 0xFF000000);
        if (hasShadow) {
            paint.setShadowLayer(radius / 2, 0, 0, starColor | 0xFF000000);
        } else {
            paint.clearShadowLayer();
        }
        canvas.drawCircle(cx, radius + 2, radius, paint);
        paint.clearShadowLayer();
        paint.setColor(Color.BLACK);
        canvas.drawText(sign, cx, radius + 10, paint);
        paint.setColor(matchColor | 0xFF000000);
        canvas.drawText(match, cx, radius * 2 + 28, paint);
    }
}
