/*
 * An HTML editor kit whose views let text wrap. Its shared factory builds views as the standard
 * HTML factory does, then swaps exact LabelView and InlineView instances, except those for br, for
 * copies whose minimum horizontal span is zero.
 */
package com.jetbrains.upsource.idea.util;

import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.InlineView;

class WrappedHtmlEditorKit extends HTMLEditorKit
{
    /**
     * One static factory serves every kit instance; it has no fields of its own.
     */
    private static final ViewFactory VIEW_FACTORY = new HTMLEditorKit.HTMLFactory()
    {
        @Override
        public View create(Element e)
        {
            final View view = super.create(e);
            if (view == null) {
                return null;
            }

            final Class<? extends View> cls = view.getClass();
            // Exact class comparison, so subclasses and all other view types come back unchanged.
            if (!cls.equals(LabelView.class) && !cls.equals(InlineView.class)) {
                return view;
            }

            final Object tag = e.getAttributes().getAttribute(StyleConstants.NameAttribute);
            // Line breaks keep their standard view.
            if (tag instanceof HTML.Tag && tag == HTML.Tag.BR) {
                return view;
            }

            // Zero horizontal minimum span lets long text runs wrap
            return cls.equals(LabelView.class)
                    ? new LabelView(e)
                    {
                        @Override
                        public float getMinimumSpan(final int axis)
                        {
                            // Only the X axis is zeroed; the vertical minimum stays as the base
                            // view computes it.
                            return axis == View.X_AXIS ? 0 : super.getMinimumSpan(axis);
                        }
                    }
                    : new InlineView(e)
                    {
                        @Override
                        public float getMinimumSpan(final int axis)
                        {
                            return axis == View.X_AXIS ? 0 : super.getMinimumSpan(axis);
                        }
                    };
        }
    };

    @Override
    public ViewFactory getViewFactory()
    {
        // Every kit returns the same shared factory.
        return VIEW_FACTORY;
    }
}
