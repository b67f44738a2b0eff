package com.zallador.is.wpm.api;

import java.util.List;

/** What an operation of the package manager answers: its status and its messages. */
public interface IResponse {

    Status getStatus();

    List<Message> getMessages();

    /** One message of a response, in lines of text. */
    interface Message {
        List<String> getText();
    }
}
