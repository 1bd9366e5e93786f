package com.welrarix.agentfrontend.services

import com.welrarix.agentfrontend.models.Message

/** Where the widget keeps its token, its current conversation and the local chat history. */
interface StorageService {
    /** The value stored under [key], or null. */
    fun getString(key: String): String?

    /** Stores [value] under [key]; null removes it. */
    fun putString(key: String, value: String?)

    /** The messages kept for [conversationId], oldest first. */
    fun loadHistory(conversationId: String): List<Message>

    /** Keeps [message] (or replaces the kept copy with its id) in [conversationId]'s history. */
    fun saveMessage(conversationId: String, message: Message)
}
