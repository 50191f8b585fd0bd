package net.zalnoren.common.logging.log4j;

import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * <p>
 * This interface specifies the methods that are required by the {@link JmsSender} on a particular JMS connection. 
 * </p>
 */
public interface IJmsConnector {

  /**
   * Initialises the current JMS properties. Includes the Topic Name, and the other credentials required to establish 
   * the connection.
   */
  void initJmsProperties();
  
  /**
   * Method setTopicConnectionFactoryBindingName.
   * @param topicConnectionFactoryBindingName String
   */
  void setTopicConnectionFactoryBindingName(String topicConnectionFactoryBindingName);


  /**
   * Method getTopicConnectionFactoryBindingName.
   * @return String
   */
  String getTopicConnectionFactoryBindingName();

  /**
   * Gets the topic binding name.
   * 
   * @return String
   */
  String getTopicBindingName();

  /**
   * Sets the binding name for the topic.
   * @param topicBindingName String
   */
  void setTopicBindingName(String topicBindingName);

  /**
   * Method getInitialContextFactoryName.
   * @return String
   */
  String getInitialContextFactoryName();

  /**
   * Method setInitialContextFactoryName.
   * @param initialContextFactoryName String
   */
  void setInitialContextFactoryName(String initialContextFactoryName);
  /**
   * Method getProviderURL.
   * @return String
   */
  String getProviderURL();

  /**
   * Method setProviderURL.
   * @param providerURL String
   */
  void setProviderURL(String providerURL);

  /**
   * Method getUserName.
   * @return String
   */
  String getUserName();

  /**
   * Method setUserName.
   * @param userName String
   */
  void setUserName(String userName);

  /**
   * Method getPassword.
   * @return String
   */
  String getPassword();

  /**
   * Method setPassword.
   * @param password String
   */
  void setPassword(String password);

  /**
   * Method getTopicConnection.
   * @return TopicConnection
   */
  TopicConnection getTopicConnection();

  /**
   * Method getTopicPublisher.
   * @return TopicPublisher
   */
  TopicPublisher getTopicPublisher();

  /**
   * Method getTopicSession.
   * @return TopicSession
   */
  TopicSession getTopicSession();
  
  /**
   * Closes the connection in question.
   */
  void closeConnector();
  

}
