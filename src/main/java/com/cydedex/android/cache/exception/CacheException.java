package com.cydedex.android.cache.exception;

/**
 * Unchecked, so callers need not declare it; negative codes are raised on the client side, codes
 * from 1000 up come from the server.
 */
public class CacheException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * illegal response with http status code
	 */
	public final static int ERROR_CODE_ILLEGAL_RESPONSE = -1;
	
	/**
	 * unable to parse response to JSON object
	 */
	public final static int ERROR_CODE_UNABLE_PARSE_RESPONSE = -2;
	
	/**
	 * failed because of no Network
	 */
	public final static int ERROR_CODE_NOT_NETWORK = -3;
	
	/**
	 * unknown error message
	 */
	public final static int ERROR_CODE_UNKNOWN_ERROR = -4;
	
	/**
	 * server internal error
	 */
	public final static int ERROR_CODE_SYSTEM_ERROR = 1000;
	
	/**
	 * cannot found server interface declare
	 */
	public final static int ERROR_CODE_NOT_FOUND_INTERFACE = 1001;
	
	/**
	 * server error
	 */
	public final static int ERROR_CODE_SERVER_ERROR = 1002;
	
	/**
	 * parameter is illegal 
	 */
	public final static int ERROR_CODE_ILLEGAL_PARAMETER = 1003;
	
	/**
	 * operation is not authorized
	 */
	public final static int ERROR_CODE_AUTH_FAILED = 1004;
	
	/**
	 * operation cannot do for no login
	 */
	public final static int ERROR_CODE_NOT_LOGIN = 1005;
	
	/**
	 * application identifies not exists
	 */
	public final static int ERROR_CODE_APP_NOT_EXISTS = 1010;
	
	/**
	 * origin response
	 */
	private String orgResponse;

	/**
	 * error code about server response 
	 */
	private int errorCode;

	/**
	 * default constructor
	 */
	public CacheException(){
		super();
	}
	
	public CacheException(String detailMessage){
		super(detailMessage);
	}
	
	/**
	 * Only this constructor sets a code and raw response; the other two leave errorCode at 0 and
	 * orgResponse null.
	 */
	public CacheException(int errorCode, String detailMessage, String orgResponse){
		super(detailMessage);
		this.errorCode = errorCode;
		this.orgResponse = orgResponse;
	}
	
	/**
	 * return original response
	 * @return String
	 */
	public String getOrgResponse(){
		// Null unless the three-argument constructor set it; checkResponse passes the raw body.
		return this.orgResponse;
	}
	
	/**
	 * get error code define by constant in {@link CacheException}
	 * @return int error code
	 */
	public int getErrorCode(){
		// 0 when no code was given. A server code may be any non-zero value, not only the listed
		// ones.
		return this.errorCode;
	}
	
	/**
	 * 
	 * @return String 错误码、错误信息及原始响应
	 */
	public String toString(){
		// Output spans three lines; a null message or response prints as "null".
		StringBuilder error = new StringBuilder();
		// For the no-network failure this gives "errorCode:-3", "errorMessage:network is not
		// available" and "orgResponse:null" on three lines.
		error.append("errorCode:");
		error.append(this.errorCode);
		error.append("\n");
		error.append("errorMessage:");
		error.append(this.getMessage());
		error.append("\n");
		error.append("orgResponse:");
		error.append(this.orgResponse);
		
		return error.toString();
	}
	
}
