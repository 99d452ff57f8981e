/*
 * Checked exception that carries delivery error text; SubtaskCallback stores getErrorMessage() as
 * the subtask's error message when it marks the subtask FAIL.
 */
package com.calnetor.paas.message.agent.exception;

public class MessageException extends Exception {

    private String errorMessage;

    public MessageException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
