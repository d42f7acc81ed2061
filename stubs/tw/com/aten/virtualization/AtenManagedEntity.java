// Stand-in for tw.com.aten.virtualization.AtenManagedEntity (ATEN virtualization library): a node of the inventory tree.
package tw.com.aten.virtualization;

import java.util.List;

public class AtenManagedEntity
{
	private final String m_name;
	private final String m_uuid;
	private final List<AtenManagedEntity> m_children;

	public AtenManagedEntity(String name, String uuid, List<AtenManagedEntity> children)
	{
		m_name = name;
		m_uuid = uuid;
		m_children = children;
	}

	public String getName()
	{
		return m_name;
	}

	public String getUuid()
	{
		return m_uuid;
	}

	public List<AtenManagedEntity> getChildren()
	{
		return m_children;
	}
}
