/*
 * A callback that receives a response message of type M through consider.
 */
package obnonex.controller.messages;

public interface UnderstandsResponse<M extends ResponseMessage> {
    void consider(M message);
}
