package com.vaadin.mpr;

import com.vaadin.flow.component.Tag;
import com.vaadin.flow.router.BeforeLeaveEvent;
import com.vaadin.flow.router.BeforeLeaveObserver;
import com.vaadin.mpr.core.AbstractLegacyWrapper;
import com.vaadin.mpr.core.AbstractMprRouteAdapter;
import com.vaadin.mpr.core.FakeNavigator;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewBeforeLeaveEvent;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;


/**
 * Route adapter that shows a legacy {@link View} as a route and forwards
 * before-leave events to it.
 *
 * @param <T>
 *            the type of the wrapped legacy view
 */
@Tag("div")
public class MprRouteAdapter<T extends View>
        extends AbstractMprRouteAdapter<T>
        implements BeforeLeaveObserver {

    protected Component getViewComponent(View view) {
        return view.getViewComponent();
    }

    protected AbstractLegacyWrapper getLegacyWrapper(Component view) {
        return new LegacyWrapper(view);
    }

    @Override
    public void beforeLeave(BeforeLeaveEvent beforeLeaveEvent) {
        // A UI without a legacy Navigator falls back to a FakeNavigator, so the event always has a
        // navigator.
        Navigator navigator = UI.getCurrent().getNavigator();
        if (navigator == null) {
            navigator = new FakeNavigator();
        }
        // Navigation is postponed until the legacy view allows it to proceed
        BeforeLeaveEvent.ContinueNavigationAction postpone = beforeLeaveEvent
                .postpone();
        ViewBeforeLeaveEvent event = new ViewBeforeLeaveEvent(navigator,
                () -> {
                    postpone.proceed();
                });
        // Navigation proceeds only if the legacy view runs the leave action; otherwise it stays
        // postponed.
        getViewComponent().beforeLeave(event);
    }
}
