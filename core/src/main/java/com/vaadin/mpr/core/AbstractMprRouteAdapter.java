package com.vaadin.mpr.core;

import com.googlecode.gentyref.GenericTypeReflector;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.di.Instantiator;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.Location;
import com.vaadin.flow.router.WildcardParameter;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.UI;

import java.lang.reflect.Type;

/**
 * Mpr route adapter allows to integrate an existing legacy view component into
 * Flow navigation system.
 */
@Tag(Tag.DIV)
public abstract class AbstractMprRouteAdapter<T extends View> extends Component
        implements HasComponents, HasSize, AfterNavigationObserver,
        HasUrlParameter<String> {

    private T viewComponent;

    private String route;

    private String parameters = "";

    private boolean initialized = false;

    public AbstractMprRouteAdapter() {
        init();
    }

    @SuppressWarnings("unchecked")
    protected void init() {
        // Resolves T as bound by the concrete subclass.
        Type type = GenericTypeReflector.getTypeParameter(getClass(),
                AbstractMprRouteAdapter.class.getTypeParameters()[0]);

        // In abstract MprRouteAdapter subclasses, the view component will not
        // be declared, and we cannot prepare anything at this point related
        // to the view component.
        if (type instanceof Class<?>) {
            Class<?> viewComponentClass = GenericTypeReflector.erase(type);
            T fwView = createInstance(viewComponentClass);
            setViewComponent(fwView);
            com.vaadin.ui.Component component = getViewComponent(fwView);
            add(getLegacyWrapper(component));
        } else {
            // Ensure to define it as null, as the MprRouteAdapter subclass
            // will declare the viewComponent explicitly through
            // #setViewComponent.
            setViewComponent(null);
        }
    }

    protected void setViewComponent(T viewComponent) {
        // Set-once: the first non-null value wins and later calls are ignored. Setting null while
        // unset leaves a later call free to set it.
        if (this.viewComponent == null) {
            this.viewComponent = viewComponent;
        }
    }

    public T getViewComponent() {
        return viewComponent;
    }

    protected T createInstance(Class<?> viewClass) {
        Instantiator instantiator = VaadinService.getCurrent().getInstantiator();
        // The unchecked cast is not verified here. A mismatch surfaces later, where the value is
        // used as T.
        return (T) instantiator.getOrCreate(viewClass);
    }

    /**
     * Return the legacy component associated with the given Flow component.
     */
    protected abstract com.vaadin.ui.Component getViewComponent(
            View fwViewInstance);

    /**
     * Compute the legacy wrapper wrapping the given legacy component.
     */
    protected abstract AbstractLegacyWrapper getLegacyWrapper(
            com.vaadin.ui.Component view);

    @Override
    public void afterNavigation(AfterNavigationEvent afterNavigationEvent) {
        initViewComponent();
    }

    private void initViewComponent() {
        // The view is entered once per parameters: a repeated navigation to this adapter enters it
        // again only when setParameter got other parameters.
        if (initialized) {
            return;
        }
        // Enter the view once, with a null old view, using the navigator of
        // the current legacy UI or a fake navigator instance.
        Navigator navigator;
        UI current = UI.getCurrent();
        if (current != null) {
            navigator = current.getNavigator();
            if (navigator == null) {
                navigator = new FakeNavigator();
            }
        } else {
            navigator = new FakeNavigator();
        }
        ViewChangeListener.ViewChangeEvent event = new ViewChangeListener.ViewChangeEvent(
                navigator, null, viewComponent, route, parameters);
        // viewComponent must have been set by now, through init or setViewComponent.
        viewComponent.enter(event);
        initialized = true;
    }

    @Override
    public void setParameter(BeforeEvent beforeEvent,
            @WildcardParameter String parameters) {
        Location location = beforeEvent.getLocation();
        // setParameter runs before afterNavigation, so route and parameters are ready when the
        // view is entered.
        route = location.getPath();
        if (!parameters.equals(this.parameters)) {
            initialized = false;
        }
        this.parameters = parameters;
        // Make sure to clean the route from parameters.
        if (!parameters.isEmpty()) {
            // For example, path "orders/12/edit" with parameters "12/edit" gives index 7. It is
            // decremented to 6 to drop the slash, leaving route "orders".
            int parametersIndex = route.lastIndexOf(parameters);
            if (parametersIndex > 1) {
                parametersIndex--;
            }
            route = route.substring(0, parametersIndex);
        }
    }

}
