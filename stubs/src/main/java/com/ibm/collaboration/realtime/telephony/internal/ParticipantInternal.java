/*
 * Stand-in for the client platform's telephony: a call participant that knows its person.
 */
package com.ibm.collaboration.realtime.telephony.internal;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Participant;

public class ParticipantInternal extends Participant {

    private final Person person;

    public ParticipantInternal(String callId, Person person) {
        super(person.getContactId(), callId, person.getDisplayName());
        this.person = person;
    }

    public Person getPerson() {
        return person;
    }
}
