// Stand-in for the IDE host's API, written from the plug-in's calls.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.TextAttributes;

public class RangeHighlighterImpl extends RangeMarkerImpl implements RangeHighlighterEx {
  private final MarkupModelImpl myModel;
  public final int layer;
  /**
   * Layer, attributes and target area are fixed public fields here; the platform's highlighter
   * exposes them through getters and lets the attributes be replaced later.
   */
  public final TextAttributes attributes;
  public final HighlighterTargetArea targetArea;
  private volatile GutterIconRenderer myGutterIconRenderer;
  private volatile Object myErrorStripeTooltip;

  RangeHighlighterImpl(MarkupModelImpl model, int start, int end, int layer, TextAttributes attributes,
                       HighlighterTargetArea targetArea) {
    super(model.myDocument, start, end);
    myModel = model;
    this.layer = layer;
    this.attributes = attributes;
    this.targetArea = targetArea;
  }

  @Override
  public GutterIconRenderer getGutterIconRenderer() { return myGutterIconRenderer; }

  @Override
  public void setGutterIconRenderer(GutterIconRenderer renderer) {
    myGutterIconRenderer = renderer;
    myModel.changed();
  }

  @Override
  public Object getErrorStripeTooltip() { return myErrorStripeTooltip; }

  @Override
  public void setErrorStripeTooltip(Object tooltip) { myErrorStripeTooltip = tooltip; }

  @Override
  public void dispose() {
    super.dispose();
    myModel.myHighlighters.remove(this);
    myModel.changed();
  }
}
