package com.vaadin.mpr.core;

import com.vaadin.navigator.Navigator;

/**
 * A navigator that does nothing.
 */
public class FakeNavigator extends Navigator {

}
