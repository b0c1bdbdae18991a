package com.sytetix.service.communication.framework;

/**
 * Place holder class to present error messages
 *
 */
public class ErrorMessage {
}
