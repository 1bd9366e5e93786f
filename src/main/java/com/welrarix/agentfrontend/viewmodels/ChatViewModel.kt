package com.welrarix.agentfrontend.viewmodels

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.welrarix.agentfrontend.configuration.ChatAppearance
import com.welrarix.agentfrontend.configuration.ChatWidgetConfig
import com.welrarix.agentfrontend.models.AgentSystem
import com.welrarix.agentfrontend.models.AgentSystemVersionSummary
import com.welrarix.agentfrontend.models.ContentBlock
import com.welrarix.agentfrontend.models.FileAttachment
import com.welrarix.agentfrontend.models.Message
import com.welrarix.agentfrontend.models.MessageMetadata
import com.welrarix.agentfrontend.models.MessageRole
import com.welrarix.agentfrontend.models.MessageType
import com.welrarix.agentfrontend.models.SubAgentActivityState
import com.welrarix.agentfrontend.networking.APIClient
import com.welrarix.agentfrontend.networking.toAny
import com.welrarix.agentfrontend.services.StorageService
import com.welrarix.agentfrontend.voice.VoiceController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The chat's state and actions: the transcript ([messages], observable from Compose), the reply
 * being streamed, the sub-agent activity, the agent systems to pick from and the voice. Built by
 * the host (see AgentFrontend) and shown by ChatWidgetView; its coroutines run on the main thread.
 */
class ChatViewModel(
    private val config: ChatWidgetConfig,
    private val client: APIClient,
    private val storage: StorageService,
    appContext: Context,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var conversationId: String? = storage.getString(CONVERSATION_KEY)
    private var job: Job? = null

    /** The transcript, oldest first; the kept history of the current conversation to begin with. */
    val messages: SnapshotStateList<Message> = mutableStateListOf()

    /** True from a send until its reply has ended. */
    var isStreaming by mutableStateOf(false)
        private set

    /** The running sub-agents (shown as a pill when the appearance asks for one). */
    val subAgentActivity = SubAgentActivityState()

    /** Reads messages aloud. */
    val voice = VoiceController(appContext)

    /** The systems the runtime offers; empty until [loadSystems] has them. */
    var systems by mutableStateOf<List<AgentSystem>>(emptyList())
        private set
    var isLoadingSystems by mutableStateOf(false)
        private set
    var selectedSystemSlug by mutableStateOf<String?>(null)
        private set
    var selectedVersion by mutableStateOf<String?>(null)
        private set

    init {
        conversationId?.let { messages.addAll(storage.loadHistory(it)) }
    }

    /** Whether the last send failed, so that [retry] can send it again. */
    val canRetry: Boolean
        get() = !isStreaming && messages.lastOrNull()?.type == MessageType.ERROR &&
            messages.any { it.role == MessageRole.USER }

    /** Adds [text] as the user's message and streams the agent's reply after it. */
    fun sendMessage(text: String, files: List<FileAttachment> = emptyList()) {
        if (text.isBlank() || isStreaming) return
        val user = Message(role = MessageRole.USER, content = text.trim(), files = files.ifEmpty { null })
        messages.add(user)
        stream(user)
    }

    /** Sends the last user message again, dropping the error (and any cut-short reply) after it. */
    fun retry() {
        if (isStreaming) return
        val i = messages.indexOfLast { it.role == MessageRole.USER }
        if (i < 0) return
        while (messages.lastIndex > i) messages.removeAt(messages.lastIndex)
        stream(messages[i])
    }

    /** Stops the reply being streamed. */
    fun stop() {
        job?.cancel()
    }

    /** Fetches the runtime's systems and selects the config's agent (or the first) at its latest version. */
    fun loadSystems() {
        if (isLoadingSystems) return
        isLoadingSystems = true
        scope.launch {
            runCatching { client.systems() }.onSuccess { list ->
                systems = list
                if (selectedSystemSlug == null) {
                    (list.firstOrNull { it.slug == config.agentId } ?: list.firstOrNull())?.let { pick(it) }
                }
            }
            isLoadingSystems = false
        }
    }

    /** Talks to [system] (at its latest version) from the next message on, in a new conversation. */
    fun selectSystem(system: AgentSystem) {
        if (system.slug == selectedSystemSlug) return
        pick(system)
        newConversation()
    }

    /** Talks to [version] of the selected system from the next message on, in a new conversation. */
    fun selectVersion(version: AgentSystemVersionSummary) {
        if (version.version == selectedVersion) return
        selectedVersion = version.version
        newConversation()
    }

    private fun pick(system: AgentSystem) {
        selectedSystemSlug = system.slug
        selectedVersion = system.versions.lastOrNull()?.version
    }

    private fun newConversation() {
        stop()
        conversationId = null
        storage.putString(CONVERSATION_KEY, null)
        messages.clear()
    }

    private fun stream(user: Message) {
        isStreaming = true
        val turn = mutableListOf(user.id)
        job = scope.launch {
            var current: Message? = null

            fun put(m: Message) {
                val i = messages.indexOfFirst { it.id == m.id }
                if (i >= 0) messages[i] = m else {
                    messages.add(m)
                    turn.add(m.id)
                }
            }
            fun closeText() {
                current?.let { put(it.copy(isStreaming = false)) }
                current = null
            }
            fun add(role: MessageRole, type: MessageType, content: String, metadata: MessageMetadata? = null) {
                closeText()
                put(Message(role = role, type = type, content = content, metadata = metadata))
            }

            try {
                val replies = try {
                    client.streamReply(conversationId ?: open(), user.content, user.files.orEmpty())
                } catch (e: APIClient.HttpException) {
                    if (e.code != 404) throw e
                    client.streamReply(open(), user.content, user.files.orEmpty())
                }
                replies.collect { event ->
                    fun str(key: String) = event[key]?.jsonPrimitive?.contentOrNull
                    when (val type = str("type")) {
                        "delta" -> {
                            val m = current ?: Message(role = MessageRole.ASSISTANT, content = "", isStreaming = true)
                            current = m.copy(content = m.content + str("text").orEmpty()).also(::put)
                        }
                        "content_blocks" -> {
                            @Suppress("UNCHECKED_CAST")
                            val blocks = (event["blocks"] as? JsonArray).orEmpty()
                                .mapNotNull { (it.toAny() as? Map<String, Any?>)?.let(ContentBlock::fromMap) }
                            add(MessageRole.ASSISTANT, MessageType.CONTENT_BLOCKS, str("content").orEmpty(), MessageMetadata(contentBlocks = blocks))
                        }
                        "sub_agent_start", "sub_agent_delta", "sub_agent_end" -> subAgent(type, ::str, ::add)
                        "error" -> add(MessageRole.SYSTEM, MessageType.ERROR, str("message") ?: "The agent ran into an error.")
                        else -> MessageType.entries.firstOrNull { it.name == type?.uppercase() && it != MessageType.TEXT }?.let { t ->
                            add(
                                role = if (t == MessageType.AGENT_CONTEXT) MessageRole.SYSTEM else MessageRole.ASSISTANT,
                                type = t,
                                content = str("content") ?: str("name")?.let { "Using $it" }.orEmpty(),
                                metadata = MessageMetadata(toolName = str("name"), actionLabel = str("label"), arguments = str("arguments")),
                            )
                        }
                    }
                }
                closeText()
            } catch (e: CancellationException) {
                add(MessageRole.SYSTEM, MessageType.CANCELLED, "Stopped")
                throw e
            } catch (e: Exception) {
                add(MessageRole.SYSTEM, MessageType.ERROR, "Couldn't reach ${config.agentName}. Check your connection and try again.")
            } finally {
                closeText()
                subAgentActivity.clear()
                isStreaming = false
                conversationId?.let { id ->
                    messages.filter { it.id in turn && it.type != MessageType.ERROR }.forEach { storage.saveMessage(id, it) }
                }
            }
        }
    }

    /** Sub-agent events feed the pill, or become transcript entries in the bubbles style. */
    private fun subAgent(
        type: String,
        str: (String) -> String?,
        add: (MessageRole, MessageType, String, MessageMetadata?) -> Unit,
    ) {
        val id = str("id").orEmpty()
        val name = str("name") ?: "Sub-agent"
        if (config.appearance.subAgentActivityStyle == ChatAppearance.SubAgentActivityStyle.PILL) {
            when (type) {
                "sub_agent_start" -> subAgentActivity.start(id, name, str("tool"))
                "sub_agent_delta" -> subAgentActivity.update(id, str("text"), str("tool"))
                else -> subAgentActivity.end(id)
            }
        } else if (type != "sub_agent_delta") {
            val start = type == "sub_agent_start"
            add(
                MessageRole.SYSTEM,
                if (start) MessageType.SUB_AGENT_START else MessageType.SUB_AGENT_END,
                if (start) "$name started" else "$name finished",
                MessageMetadata(toolName = name),
            )
        }
    }

    /** Opens a conversation with the selected system and remembers it for the kept history. */
    private suspend fun open(): String =
        client.startConversation(selectedSystemSlug, selectedVersion).also {
            conversationId = it
            storage.putString(CONVERSATION_KEY, it)
        }

    private companion object {
        const val CONVERSATION_KEY = "conversation_id"
    }
}
