package com.vaadin.mpr.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Selects the <code>AbstractMprUI</code> subclass to use. Read from the
 * application's <code>AppShellConfigurator</code>.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface LegacyUI {

    /**
     * Instantiated through the Flow Instantiator. Subclasses of the annotated shell inherit this
     * annotation.
     */
    Class<? extends AbstractMprUI> value();

}
