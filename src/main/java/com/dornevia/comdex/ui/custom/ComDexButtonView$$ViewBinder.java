/*
 * Binds the four image views of ComDexButtonView: bind looks up each required id under the given
 * source, casts it to ImageView and writes it into the matching package-visible field of the
 * target, and unbind clears those fields so the target stops holding the views.
 */
package com.dornevia.comdex.ui.custom;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.dornevia.comdex.R;

public class ComDexButtonView$$ViewBinder<T extends ComDexButtonView>
    implements ButterKnife.ViewBinder<T>
{

    @Override
    public void bind(butterknife.ButterKnife.Finder finder, T target, Object source)
    {
        // findRequiredView fails at bind time if the id is absent, and castView fails if the view
        // is not an ImageView; the quoted field name goes into that error message.
        View view = (View)finder.findRequiredView(source, R.id.ivComdexButton, "field 'ivComdexButton'");
        target.ivComdexButton = (ImageView)finder.castView(view, R.id.ivComdexButton, "field 'ivComdexButton'");
        view = (View)finder.findRequiredView(source, R.id.ivComdexButtonShadow, "field 'ivComdexButtonShadow'");
        target.ivComdexButtonShadow = (ImageView)finder.castView(view, R.id.ivComdexButtonShadow, "field 'ivComdexButtonShadow'");
        view = (View)finder.findRequiredView(source, R.id.ivComdexButtonActive, "field 'ivComdexButtonActive'");
        target.ivComdexButtonActive = (ImageView)finder.castView(view, R.id.ivComdexButtonActive, "field 'ivComdexButtonActive'");
        view = (View)finder.findRequiredView(source, R.id.ivComdexButtonAlt, "field 'ivComdexButtonAlt'");
        target.ivComdexButtonAlt = (ImageView)finder.castView(view, R.id.ivComdexButtonAlt, "field 'ivComdexButtonAlt'");
    }

    @Override
    public void unbind(T target)
    {
        target.ivComdexButton = null;
        target.ivComdexButtonShadow = null;
        target.ivComdexButtonActive = null;
        target.ivComdexButtonAlt = null;
    }

    public ComDexButtonView$$ViewBinder()
    {
    }
}
