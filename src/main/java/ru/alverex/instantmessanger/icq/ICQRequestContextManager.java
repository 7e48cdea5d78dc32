/*
 * Keeps pending ICQRequestContext objects in a Vector so a reply can be matched back to its
 * request by id, by id and type, or by type alone. put appends, and every lookup scans from the
 * newest entry backwards. A lookup returns null when nothing matches and removes the match unless
 * told not to.
 */
package ru.alverex.instantmessanger.icq;

import java.util.Vector;

public class ICQRequestContextManager {

	private Vector<ICQRequestContext> mRequestContexts;

	public ICQRequestContextManager() {
		mRequestContexts = new Vector<ICQRequestContext>();
	}

	/**
	 * The short forms remove the context they find; pass false to the longer forms to only look it
	 * up without removing it.
	 */
	public ICQRequestContext get(int requestId) {
		return get(requestId, true);
	}

	public ICQRequestContext get(int requestId, int type) {
		return get(requestId, type, true);
	}

	public ICQRequestContext get(int requestId, int type, boolean removeIfFound) {
		ICQRequestContext requestContext = null;
		Vector<ICQRequestContext> requestContexts = mRequestContexts;

		for (int i = requestContexts.size(); --i >= 0;) {
			ICQRequestContext tempRequestContext = requestContexts.elementAt(i);
			if (tempRequestContext.getRequestId() == requestId
					&& tempRequestContext.getType() == type) {

				if (removeIfFound) {
					// The loop breaks right after the removal, so the shifted indices are never
					// visited.
					requestContexts.removeElementAt(i);
				}

				requestContext = tempRequestContext;
				break;
			}
		}
		return requestContext;
	}

	public ICQRequestContext get(int requestId, boolean removeIfFound) {
		ICQRequestContext requestContext = null;
		Vector<ICQRequestContext> requestContexts = mRequestContexts;

		for (int i = requestContexts.size(); --i >= 0;) {
			ICQRequestContext tempRequestContext = requestContexts.elementAt(i);
			if (tempRequestContext.getRequestId() == requestId) {

				if (removeIfFound) {
					requestContexts.removeElementAt(i);
				}

				requestContext = tempRequestContext;
				break;
			}
		}
		return requestContext;
	}

	public ICQRequestContext getFirstWithType(int type) {
		return getFirstWithType(type, true);
	}

	/**
	 * Scans from the end, so it returns the most recently put context of that type; after putting
	 * ids 4 then 9 with one type, it yields 9.
	 */
	public ICQRequestContext getFirstWithType(int type, boolean removeIfFound) {
		ICQRequestContext requestContext = null;
		Vector<ICQRequestContext> requestContexts = mRequestContexts;

		for (int i = requestContexts.size(); --i >= 0;) {
			ICQRequestContext tempRequestContext = requestContexts.elementAt(i);

			if (tempRequestContext.getType() == type) {

				if (removeIfFound) {
					requestContexts.removeElementAt(i);
				}

				requestContext = tempRequestContext;
				break;
			}
		}

		return requestContext;
	}

	public void put(ICQRequestContext icqRequestContext) {
		mRequestContexts.addElement(icqRequestContext);
	}
}
