package com.welrarix.agentfrontend.models

import java.util.Date
import java.util.UUID

/** Who wrote a [Message]. */
enum class MessageRole { USER, ASSISTANT, SYSTEM }

/**
 * What a [Message] holds: plain text, or one of the events the agent runtime streams besides its
 * text (tool calls and results, content blocks, errors, sub-agent brackets…).
 */
enum class MessageType {
    TEXT,
    TOOL_CALL,
    TOOL_RESULT,
    CONTENT_BLOCKS,
    REQUIRED_ACTION,
    ERROR,
    CANCELLED,
    SUB_AGENT_START,
    SUB_AGENT_END,
    AGENT_CONTEXT,
}

/** Extra data of a non-text message. */
data class MessageMetadata(
    /** The structured blocks of a [MessageType.CONTENT_BLOCKS] message. */
    val contentBlocks: List<ContentBlock>? = null,
    /** The tool (or sub-agent) a tool or sub-agent message is about. */
    val toolName: String? = null,
    /** The prompt shown under a [MessageType.REQUIRED_ACTION] message. */
    val actionLabel: String? = null,
    /** A tool call's arguments, as the JSON string the runtime sent. */
    val arguments: String? = null,
)

/**
 * One entry of the transcript. Messages are immutable: a streamed reply is replaced by a copy with
 * more [content] until [isStreaming] turns false.
 */
data class Message(
    val id: String = UUID.randomUUID().toString(),
    val role: MessageRole,
    val type: MessageType = MessageType.TEXT,
    val content: String,
    val timestamp: Date = Date(),
    /** True while the reply is still arriving. */
    val isStreaming: Boolean = false,
    val metadata: MessageMetadata? = null,
    val files: List<FileAttachment>? = null,
)

/** A file attached to a user message. */
data class FileAttachment(
    val name: String,
    val uri: String,
    val mimeType: String? = null,
)

/** What a content block asks the host to do, e.g. open a video's URL. */
data class BlockAction(
    val type: String,
    val value: String,
)
