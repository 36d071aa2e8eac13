package com.raldanor.server;

/**
 * The properties of the response to the current request, set up anew for each request.
 */
public class ResponseProperties
{
}
