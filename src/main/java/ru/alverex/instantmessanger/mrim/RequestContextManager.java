/*
 * Keeps pending request contexts in insertion order. put adds one, and each get both finds and
 * removes its match, so a stored context is returned at most once.
 */
package ru.alverex.instantmessanger.mrim;

import java.util.Vector;

public class RequestContextManager {
	private Vector<RequestContext> mRequestContexts = new Vector<RequestContext>();

	public RequestContext get(int seq) {
		Vector<RequestContext> requestContexts = mRequestContexts;
		// Scans from the newest entry, so with duplicate seqs the most recent wins: after put A(5)
		// and put B(5), get(5) returns B, then A, then null.
		for (int i = requestContexts.size() - 1; i >= 0; --i) {
			RequestContext requestContext = requestContexts.elementAt(i);
			if (requestContext.getSeq() == seq) {
				requestContexts.removeElementAt(i);
				return requestContext;
			}
		}
		return null;
	}

	public RequestContext get(int seq, int type) { 
		Vector<RequestContext> requestContexts = mRequestContexts;
		for (int i = requestContexts.size() - 1; i >= 0; --i) {
			RequestContext requestContext = requestContexts.elementAt(i);
			// Also requires the type to match, so another context with the same seq but a
			// different type stays stored.
			if (requestContext.getSeq() == seq && requestContext.getType() == type)  {
				requestContexts.removeElementAt(i);
				return requestContext;
			}
		}
		return null;
	}

	public void put(RequestContext requestContext) {
		mRequestContexts.addElement(requestContext);
	}
}
