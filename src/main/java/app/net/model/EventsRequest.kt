/*
 * Wraps a mutable list of events sent together in one request.
 */
package app.net.model

import app.tracking.event.Event

data class EventsRequest(var events: ArrayList<Event>)
