package com.velteno.liboffers.model;

/**
 * Carries the outcome of a call back to its caller: success, the result and the failure reason.
 */
public class CallbackContainer<T> {

	private boolean success;
	private T result;
	private String reason;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
