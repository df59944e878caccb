/*
 * Checks that RecyclingFactory, filled with command tokens by a UIACmdTokenCreator, hands a
 * released object back on the next request. It also checks that disposing the factory disposes
 * every object it made, whether released or in use.
 */
package com.ti.uia.host.factories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.uia.host.servicesframework.UIACmdTokenCreator;

import org.junit.jupiter.api.Test;

class RecyclingFactoryTest {

    @Test
    void releasedTokenComesBackAndDisposeReachesEveryToken() {
        RecyclingFactory factory = new RecyclingFactory("tokens", new UIACmdTokenCreator(null));
        IFactoryCreatedObject first = factory.createInstance();
        IFactoryCreatedObject second = factory.createInstance();
        assertNotSame(first, second);

        first.release();
        // Releasing marks the token RECYCLED instead of dropping it, which is what lets the next
        // createInstance return it.
        assertEquals("RECYCLED", first.getFactoryObjectStatus());
        assertSame(first, factory.createInstance());
        assertEquals("IN_USE", first.getFactoryObjectStatus());
        // Two in use: the reused first token and the never-released second. Reuse adds nothing to
        // the count.
        assertEquals(2, factory.getNumInUse());

        factory.dispose();
        assertTrue(first.isDisposed());
        assertTrue(second.isDisposed());
        assertEquals(0, factory.getNumInUse());
    }
}
