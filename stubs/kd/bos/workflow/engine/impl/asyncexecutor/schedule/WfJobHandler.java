// Stand-in for the workflow job handler (reports tasks done), so the scheduler can run outside the platform.
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import kd.bos.schedule.api.*;
import kd.bos.schedule.message.MessageCreator;

public class WfJobHandler implements MessageHandler {
    private ObjectFactory objectFactory;

    @Override
    public void setObjectFactory(ObjectFactory objectFactory) { this.objectFactory = objectFactory; }

    @Override
    public void handle(MessageInfo message) {
        objectFactory.getMessageSender()
                .send(MessageCreator.createFeedback(message, MessageType.WorkFlow_TASK_FEEDBACK, "COMPLETED", null));
    }
}
