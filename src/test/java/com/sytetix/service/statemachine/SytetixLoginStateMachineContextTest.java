/*
 * Builds the login state machine context directly in Fetching_User_Details with no owner and fires
 * an event that this state does not handle. It checks both the exception message and that the
 * state is unchanged afterwards. No Android runtime is used, so it runs as a plain JUnit test.
 */
package com.sytetix.service.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import statemap.TransitionUndefinedException;

/**
 * An event that the current state does not define falls through to the base state's Default,
 * which throws TransitionUndefinedException naming the state and the event.
 */
public class SytetixLoginStateMachineContextTest {

    @Test
    public void undefinedEventThrowsNamingStateAndEvent() {
        // Fetching_User_Details has no Entry and no Default of its own, and does not define
        // SocketConnected, so the owner is never reached on this path and may be null (the real
        // owner can only be built inside the running service).
        SytetixLoginStateMachineContext context = new SytetixLoginStateMachineContext(null,
                SytetixLoginStateMachineContext.DirectoryFetchMap.Fetching_User_Details);

        try {
            context.SocketConnected();
            fail("SocketConnected is not defined in Fetching_User_Details and must be rejected");
        } catch (TransitionUndefinedException e) {
            // The message names the map along with the state: "State: <map>.<state>, Transition:
            // <event>".
            assertEquals("State: DirectoryFetchMap.Fetching_User_Details, Transition: SocketConnected",
                    e.getMessage());
        }
        // The rejected event leaves the machine where it was.
        assertSame(SytetixLoginStateMachineContext.DirectoryFetchMap.Fetching_User_Details, context.getState());
    }
}
