package com.google.firebase.appindexing;

/** Stand-in for Firebase's app-indexing user action: a name and a link. */
public class Action {
    private final String _name;
    private final String _url;

    public Action(String name, String url) {
        _name = name;
        _url = url;
    }

    @Override
    public String toString() {
        return _name + " " + _url;
    }
}
