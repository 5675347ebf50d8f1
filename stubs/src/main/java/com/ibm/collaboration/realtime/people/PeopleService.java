/*
 * Stand-in for the client platform's people service: the persons known to the client, in the order
 * they were added.
 */
package com.ibm.collaboration.realtime.people;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PeopleService {

    public static final String SERVICE_TYPE = "com.ibm.collaboration.realtime.people.PeopleService";

    private final List<Person> persons = new CopyOnWriteArrayList<Person>();

    public Person[] getPersons() {
        return persons.toArray(new Person[0]);
    }

    public void addPerson(Person person) {
        persons.add(person);
    }
}
