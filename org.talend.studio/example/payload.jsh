// Runs the payload job on the runtime log beside this script and prints the payload.
// Started by exec:exec in the org.talend.studio folder (see the README), so paths are relative to it.
import com.fasterxml.jackson.databind.ObjectMapper;
import org.talend.studio.ProducerHelper;
import org.talend.studio.lineage.model.TaskLineagePayload;

TaskLineagePayload payload = ProducerHelper.newPayload("target/example/payload.json", "example/runtime.log", "exec-1", "task-1", "0.1", false);
System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(payload));
/exit
