package org.vayala.message.commands;

import org.vayala.message.Message;

/** A message for the peers' servers rather than for their readers. */
public abstract class Command extends Message {
}
