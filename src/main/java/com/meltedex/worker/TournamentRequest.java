/*
 * A BaseRequest subtype that adds no members of its own.
 */
package com.meltedex.worker;

class TournamentRequest extends BaseRequest {
}
