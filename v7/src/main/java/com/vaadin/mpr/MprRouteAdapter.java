/*
 * Treats each navigator View as a legacy component and wraps it in a LegacyWrapper shown inside a
 * Flow div.
 */
package com.vaadin.mpr;

import com.vaadin.flow.component.Tag;
import com.vaadin.mpr.core.AbstractLegacyWrapper;
import com.vaadin.mpr.core.AbstractMprRouteAdapter;
import com.vaadin.navigator.View;
import com.vaadin.ui.Component;

@Tag("div")
public class MprRouteAdapter<T extends View> extends AbstractMprRouteAdapter<T> {
  protected Component getViewComponent(View view) {
    // The View must also be a legacy Component, or this cast throws.
    return (Component) view;
  };

  @Override
  protected AbstractLegacyWrapper getLegacyWrapper(Component view) {
    return new LegacyWrapper(view);
  };
}
