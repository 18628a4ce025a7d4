/*
 * Represents the outcome of an operation as success or failure; failures carry a non-blank message
 * and successes may carry a value. One shared SuccessResult stands for plain success, while
 * success(value) and failure(message) create a new result on each call. and combines outcomes
 * while keeping failures, toResult drops a success's value, and withValue moves an outcome into a
 * value result. Asking a success for its message, or a failure for its value, throws ProgramError.
 */
package im.common;

import im.common.logs.Log;

public abstract class Result {

	private static class FailureValueResult<T> extends ValueResult<T> {

		
		private final String _errorMessage;

		
		public FailureValueResult(String errorMessage) {
			// A null or empty message throws ProgramError here, so every failure can report why.
			_errorMessage = Ensure.notBlank("errorMessage", errorMessage);
		}


		@Override
		public Result and(Result otherResult) {
			
			// Two failures merge into a new one, so "a" and "b" give "a; b". A failure combined
			// with a success stays this failure.
			if (otherResult.failed())
				return Result.failure(_errorMessage + "; " + otherResult.errorMessage());
			else
				return this;
		}


		@Override
		public String errorMessage() {
			return _errorMessage;
		}


		@Override
		public boolean failed() {
			return true;
		}

		
		@Override
		public Result toResult() {
			return this;
		}

		
		@Override
		public String toString() {
			return "Failed: " + _errorMessage;
		}

		
		@Override
		public T value() {
			throw new ProgramError("The result was a failure and has no value");
		}

		
		@Override
		public boolean wasSuccessful() {
			return false;
		}
	
	}

	private static class SuccessResult extends Result {
		

		@Override
		public Result and(Result otherResult) {
			return otherResult.wasSuccessful() ? this : otherResult;
		}


		@Override
		public String errorMessage() {
			throw new ProgramError("The result was successful and has no error message");
		}


		@Override
		public boolean failed() {
			return false;
		}

		
		@Override
		public String toString() {
			return "Success";
		}

		
		@Override
		public boolean wasSuccessful() {
			return true;
		}
	
	}


	private static class SuccessValueResult<T> extends ValueResult<T> {
		

		private final T _value;
		

		public SuccessValueResult(T value) {
			this._value = value;
		}


		@Override
		public Result and(Result otherResult) {
			return otherResult.wasSuccessful() ? this : otherResult;
		}


		@Override
		public String errorMessage() {
			throw new ProgramError("The result was successful and has no error message");
		}


		@Override
		public boolean failed() {
			return false;
		}

		
		@Override
		public Result toResult() {
			// Drops the value and returns the shared plain success.
			return _success;
		}


		@Override
		public String toString() {
			// Passes the value to StringEx.leftElipsis with a limit of 240 to bound the text.
			return "Success: " + StringEx.leftElipsis(_value, 240);
		}


		@Override
		public T value() {
			return _value;
		}

		
		@Override
		public boolean wasSuccessful() {
			return true;
		}
	
	}


	private final static Result _success = new SuccessResult();

	public static <T> ValueResult<T> failure(String errorMessage) {
		return new FailureValueResult<T>(errorMessage);
	}


	public static <T> ValueResult<T> loggedFailure(String errorMessage) {
		Log.info(errorMessage);
		return failure(errorMessage);
	}



	public static Result success() {
		return _success;
	}


	public static <T> ValueResult<T> success(T value) {
		return new SuccessValueResult<T>(value);
	}


	/**
	 * Returns any failure.  If this was a failure, returns this object.  If that was a failure,
	 * returns that object.  If both were successes, returns either.
	 */
	public abstract Result and(Result otherResult);


	public abstract String errorMessage();


	public abstract boolean failed();


	@Override
	public abstract String toString() ;

	
	public abstract boolean wasSuccessful();


	@SuppressWarnings("unchecked")
	public <T> ValueResult<T> withValue(T successValue) {
		
		// A failure keeps its message but gets a fresh failure object typed for the new value.
		if (wasSuccessful())
			return success(successValue);
		else
			return failure(errorMessage());
	}

}
