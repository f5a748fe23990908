/*
 * Draws a layered colour cube with M3G, one textured quad per tile, and animates layer turns about
 * one shared axis. Each tile keeps a fixed slot [side][layer1][layer2], and its appearance, and so
 * its colour, never changes. The slot's vertex positions, its normals, its current facing in
 * faceIds and its layer indexes in minCoords and maxCoords are updated whenever a turn finishes.
 * startRotation arms one or two layers, render steps their angles on each call and draws the
 * moving tiles through a rotation Transform, and a finished layer is written back by rebakeFaces.
 * Coordinates use a grid where each cubie is two units wide and the cube spans -size to size, so
 * every value fits in a byte.
 */
package rubik;

import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexArray;

public final class CubeRenderer {

    /**
     * Bit 0 marks the first slot and bit 1 the second, which is why startRotation adds 1 or sets
     * 3, and render subtracts 1 or 2 as each slot finishes.
     */
    private int state;                                                  //Rotation state: 0 = idle, 1 = first layer, 2 = second layer, 3 = both layers

    /**
     * Rotation axis shared by both active layers (0 = X, 1 = Y, 2 = Z); a second layer can only
     * start on this same axis, so one field serves both transforms and every isInLayer call.
     */
    private int axis;
    /**
     * Angles are whole degrees, and the target is always a signed multiple of 90 whose sign picks
     * the direction render steps in.
     */
    private int firstAngle, firstTarget, firstSpeed;                    //First active layer: Current angle, target angle, speed
    private int secondAngle, secondTarget, secondSpeed;                 //Second active layer: Current angle, target angle, speed
    /**
     * Index 1 is the layer at the negative end of the axis and size the one at the positive end,
     * matching the values isInLayer compares against.
     */
    private int firstLayer, secondLayer;                                //Active layers: 1..size
    /**
     * Read once in the constructor and never reassigned, and every per-tile array is sized from
     * it, so a changed setting only applies to a new renderer.
     */
    private int size;                                                   //Cube size: number of layers per side

	// Vertex coordinates and normals of all tiles
	private VertexArray                 uvCoords;
	/**
	 * Four corners per slot, three byte components each, in top-left, top-right, bottom-left,
	 * bottom-right order; tileBuffers refer to these same arrays, so writing new values here moves
	 * the drawn tile without rebinding it.
	 */
	private javax.microedition.m3g.VertexArray        positions[][][];
    private javax.microedition.m3g.VertexBuffer       tileBuffers[][][];
	/**
	 * Per-slot corner normals, refilled by fillFace for the tile's current facing each time the
	 * tile lands on a new side.
	 */
	private javax.microedition.m3g.VertexArray        tileNormals[][][];
	/**
	 * faceIds holds the direction a slot's tile faces now (0 front, 1 back, 2 left, 3 right, 4
	 * top, 5 bottom); minCoords and maxCoords hold the tile's two in-plane layer indexes, 1 to
	 * size, computed by minCoordinate and maxCoordinate.
	 */
	private byte                        faceIds[][][], minCoords[][][], maxCoords[][][];
	/**
	 * Scratch space for four vertices of three bytes each, shared by rebuild, reset, rebakeFaces,
	 * buildOverlay and initBuffers; its contents last only until the next fill.
	 */
	private byte                        scratchBytes[] = new byte[12];
	/**
	 * Receives Transform.transform output with W included, so each vertex takes four floats and x,
	 * y, z sit at offsets 0, 1 and 2 of each group.
	 */
	private float                       scratchFloats[] = new float[16];
	
	// Appearances, textures and materials
	private javax.microedition.m3g.Appearance         appearances[][] = new javax.microedition.m3g.Appearance[3][6];
	/**
	 * Both this array and appearances are indexed [set][side]: there are three texture sets,
	 * picked per frame by render's set argument, across the six colours.
	 */
	private Texture2D                   textures[][] = new Texture2D[3][6];
	/**
	 * One material per colour, shared by that colour's three appearances.
	 */
	private javax.microedition.m3g.Material           materials[] = new javax.microedition.m3g.Material[6];
	
	// Geometry used for rendering
	private javax.microedition.m3g.Transform          firstTransform, secondTransform;
	/**
	 * One strip of four vertices starting at index 0, drawn as two triangles; every tile and
	 * overlay buffer holds exactly four vertices, so all of them share it.
	 */
	private javax.microedition.m3g.IndexBuffer        stripIndices;
	private javax.microedition.m3g.PolygonMode        polygonMode;
	
	// Canvas and sides to render
	private RubikCanvas             controller;
	/**
	 * Indexed by facing direction and refreshed from the canvas on every render call; starts out
	 * all true.
	 */
	private boolean                 visibleFaces[] = new boolean[6];
    /**
     * One black plane per axis, built by buildOverlay and picked by axis in render.
     */
    private javax.microedition.m3g.VertexBuffer       overlayBuffers[];
	private javax.microedition.m3g.VertexArray        overlayPositions[], overlayNormals[];
	private javax.microedition.m3g.Appearance         overlayAppearance = new javax.microedition.m3g.Appearance();
	private javax.microedition.m3g.Material           overlayMaterial = new javax.microedition.m3g.Material();
	private javax.microedition.m3g.PolygonMode        overlayPolygonMode = new javax.microedition.m3g.PolygonMode();

	
	/**
	 * Reads the cube size, loads three texture sets for six colours, and builds one appearance per
	 * set and colour. It then builds the tile buffers and, after them, the overlay planes. The
	 * canvas is kept only so render can ask it which sides are visible.
	 */
	public CubeRenderer(RubikCanvas rc)
	{
		controller = rc;
		size = Settings.getCubeSize();
		
		polygonMode = new javax.microedition.m3g.PolygonMode();
		// Corners go top-left, top-right, bottom-left, bottom-right, which winds clockwise when
		// seen from outside the cube. Because M3G's default front faces are counter-clockwise,
		// culling front faces keeps the outward side and drops the side facing into the cube.
		polygonMode.setCulling(javax.microedition.m3g.PolygonMode.CULL_FRONT);
		polygonMode.setShading(javax.microedition.m3g.PolygonMode.SHADE_SMOOTH);

		// Load textures
		javax.microedition.lcdui.Image images[][] = new javax.microedition.lcdui.Image[3][6];
		Image2D image2D[] = new Image2D[6];
		// Loads from res/cube/<set>/ first; if any image fails, every set is loaded again from
		// cube/<set>/, and a failure there is ignored, leaving null entries in images.
		try
		{
			for (int set = 0; set < 3; set++)
			{
				images[set][0] = javax.microedition.lcdui.Image.createImage("res/cube/" + set + "/red.png");
                images[set][1] = javax.microedition.lcdui.Image.createImage("res/cube/" + set + "/orange.png");
				images[set][2] = javax.microedition.lcdui.Image.createImage("res/cube/" + set + "/white.png");
				images[set][3] = javax.microedition.lcdui.Image.createImage("res/cube/" + set + "/yellow.png");
				images[set][4] = javax.microedition.lcdui.Image.createImage("res/cube/" + set + "/blue.png");
				images[set][5] = javax.microedition.lcdui.Image.createImage("res/cube/" + set + "/green.png");
			}
		}
		catch (Exception exception)
        {
			try
			{
				for (int set = 0; set < 3; set++)
				{
					images[set][0] = javax.microedition.lcdui.Image.createImage("cube/" + set + "/red.png");
                    images[set][1] = javax.microedition.lcdui.Image.createImage("cube/" + set + "/orange.png");
					images[set][2] = javax.microedition.lcdui.Image.createImage("cube/" + set + "/white.png");
					images[set][3] = javax.microedition.lcdui.Image.createImage("cube/" + set + "/yellow.png");
					images[set][4] = javax.microedition.lcdui.Image.createImage("cube/" + set + "/blue.png");
					images[set][5] = javax.microedition.lcdui.Image.createImage("cube/" + set + "/green.png");
				}
			}
			catch (Exception exception2)
            {}
		}
		
        // The side index doubles as the colour index (0 red, 1 orange, 2 white, 3 yellow, 4 blue,
        // 5 green), matching both the image order above and the material colours set below.
        for (int side = 0; side <= 5; side++)
        {
			visibleFaces[side] = true;
			
			materials[side] = new javax.microedition.m3g.Material();
			
			// Set one color per face
			switch (side)
			{
				case 0: // Front (z=+)
		        	materials[side].setColor(javax.microedition.m3g.Material.DIFFUSE, 0xFFFF0000);
		        	materials[side].setColor(javax.microedition.m3g.Material.SPECULAR, 0xFFFF0000);
					break;

				case 1: // Back (z=-)		
		        	materials[side].setColor(javax.microedition.m3g.Material.DIFFUSE, 0xFFFF8600);
		        	materials[side].setColor(javax.microedition.m3g.Material.SPECULAR, 0xFFFF8600);
                    break;
	
				case 2: // Left (x=-)	
		        	materials[side].setColor(javax.microedition.m3g.Material.DIFFUSE, 0xFFFFFFFF);
		        	materials[side].setColor(javax.microedition.m3g.Material.SPECULAR, 0xFFFFFFFF);
					break;
	
				case 3: // Right (x=+)			
		        	materials[side].setColor(javax.microedition.m3g.Material.DIFFUSE, 0xFFFFFF00);
		        	materials[side].setColor(javax.microedition.m3g.Material.SPECULAR, 0xFFFFFF00);
					break;
	
				case 4: // Top (y=+)
		        	materials[side].setColor(javax.microedition.m3g.Material.DIFFUSE, 0xFF0000FF);
		        	materials[side].setColor(javax.microedition.m3g.Material.SPECULAR, 0xFF0000FF);
					break;
	
				case 5: // Bottom (y=-)		
		        	materials[side].setColor(javax.microedition.m3g.Material.DIFFUSE, 0xFF00FF00);
		        	materials[side].setColor(javax.microedition.m3g.Material.SPECULAR, 0xFF00FF00);
					break;
			}
			
			// Set shininess
			materials[side].setShininess(50f);
			
			for (int set = 0; set < 3; set++)
	        {
				appearances[set][side] = new javax.microedition.m3g.Appearance();
	        	appearances[set][side].setMaterial(materials[side]);
	        	appearances[set][side].setPolygonMode(polygonMode);
	        	
				// Image2D.RGB stores no alpha channel.
				image2D[side] = new Image2D(Image2D.RGB, images[set][side]);
	        	textures[set][side] = new Texture2D(image2D[side]);
	        	appearances[set][side].setTexture(0, textures[set][side]);
	        	
	        	images[set][side] = null;
	        	image2D[side] = null;
	        }
        }
		
        stripIndices = new javax.microedition.m3g.TriangleStripArray(0, new int[] {4});

		firstTransform = new javax.microedition.m3g.Transform();
		firstTransform.setIdentity();
		
		secondTransform = new javax.microedition.m3g.Transform();
		secondTransform.setIdentity();
		
		// One UV per corner, in the same corner order as the positions, so a single array serves
		// every tile; a tile keeps its texture orientation only while its corners are written in
		// that order.
		byte uvs[] = new byte[] { 0x00, 0x01,
		                          0x01, 0x01,
		                          0x00, 0x00,
		                          0x01, 0x00 };
		// Four vertices, two components, one byte per component.
		uvCoords = new VertexArray(4, 2, 1);
		uvCoords.set(0, 4, uvs);
		
		state = 0;
        // initBuffers allocates the position arrays before it calls rebuild, which writes into
        // them.
        initBuffers();
		
		// Runs after initBuffers because both fill the shared scratchBytes.
		buildOverlay();
	}
	
	// Build the initial positions of all tiles
    public final void rebuild()
	{
		// Puts every slot back on its starting side and place, with its faceIds and layer indexes;
		// normals are left alone, and reset restores those. Tile centres are layer * 2 - size + 1,
		// so for size 3 the centres are -2, 0, 2 and the corners lie ±1 from them.
		for (int layer2 = 0; layer2 < size; layer2++)
			for (int layer1 = 0; layer1 < size; layer1++)
		{
				// Front face at z = size: x grows with layer1 and y falls with layer2, so for size
				// 3 slot [0][0] spans x -3 to -1 and y 1 to 3.
				final int x = layer1 * 2 - size + 1;
				final int y = size - 1 - layer2 * 2;
				
				final byte
					xMinus = (byte) (x - 1),
					xPlus = (byte) (x + 1),
					yMinus = (byte) (y - 1),
					yPlus = (byte) (y + 1);
				
				byte zMin = (byte) size;
				
				scratchBytes[0] = xMinus; scratchBytes[ 1] = yPlus; scratchBytes[ 2] = zMin; // Top left
				scratchBytes[3] = xPlus; scratchBytes[ 4] = yPlus; scratchBytes[ 5] = zMin; // Top right
				scratchBytes[6] = xMinus; scratchBytes[ 7] = yMinus; scratchBytes[ 8] = zMin; // Bottom left
				scratchBytes[9] = xPlus; scratchBytes[10] = yMinus; scratchBytes[11] = zMin; // Bottom right
				positions[0][layer1][layer2].set(0, 4, scratchBytes);
				faceIds[0][layer1][layer2] = 0;
				// Size 3 example: the front tile spanning x -3 to -1 and y 1 to 3 has a constant
				// z, so maxCoordinate gives (3 + 1 + 8) / 4 = 3 (the top y layer) and
				// minCoordinate gives (-3 - 1 + 8) / 4 = 1 (the left x layer).
				maxCoords[0][layer1][layer2] = (byte) maxCoordinate(scratchBytes);
				minCoords[0][layer1][layer2] = (byte) minCoordinate(scratchBytes);
		}
		
		for (int layer2 = 0; layer2 < size; layer2++)
			for (int layer1 = 0; layer1 < size; layer1++)
		{
				// Back face at z = -size with x mirrored, so layer1 = 0 sits at the viewer's left
				// when the face is seen from behind.
				final int x = size - 1 - layer1 * 2;
				final int y = size - 1 - layer2 * 2;
				
				final byte
					xMinus = (byte) (x - 1),
					xPlus = (byte) (x + 1),
					yMinus = (byte) (y - 1),
					yPlus = (byte) (y + 1);
				
				byte zMin = (byte) -size;
				
				scratchBytes[0] = xPlus; scratchBytes[ 1] = yPlus; scratchBytes[ 2] = zMin; // Top left
				scratchBytes[3] = xMinus; scratchBytes[ 4] = yPlus; scratchBytes[ 5] = zMin; // Top right
				scratchBytes[6] = xPlus; scratchBytes[ 7] = yMinus; scratchBytes[ 8] = zMin; // Bottom left
				scratchBytes[9] = xMinus; scratchBytes[10] = yMinus; scratchBytes[11] = zMin; // Bottom right
				positions[1][layer1][layer2].set(0, 4, scratchBytes);
				faceIds[1][layer1][layer2] = 1;
				maxCoords[1][layer1][layer2] = (byte) maxCoordinate(scratchBytes);
				minCoords[1][layer1][layer2] = (byte) minCoordinate(scratchBytes);
		}
		
		for (int layer2 = 0; layer2 < size; layer2++)
		{
			// Left and right faces
			for (int layer = 0; layer < size; layer++)
			{
				// Left face at x = -size with z growing with layer; the right face below sits at x
				// = size with z mirrored.
				final int y = size - 1 - layer2 * 2;
				final int z = layer * 2 - size + 1;
				
				final byte
					xMax = (byte) -size,
					yPlus = (byte) (y + 1),
					yMinus = (byte) (y - 1),
					zMinus = (byte) (z - 1),
					zPlus = (byte) (z + 1);
				
				scratchBytes[0] = xMax; scratchBytes[ 1] = yPlus; scratchBytes[ 2] = zMinus; // Top left
				scratchBytes[3] = xMax; scratchBytes[ 4] = yPlus; scratchBytes[ 5] = zPlus; // Top right
				scratchBytes[6] = xMax; scratchBytes[ 7] = yMinus; scratchBytes[ 8] = zMinus; // Bottom left
				scratchBytes[9] = xMax; scratchBytes[10] = yMinus; scratchBytes[11] = zPlus; // Bottom right
				positions[2][layer][layer2].set(0, 4, scratchBytes);
				faceIds[2][layer][layer2] = 2;
				maxCoords[2][layer][layer2] = (byte) maxCoordinate(scratchBytes);
				minCoords[2][layer][layer2] = (byte) minCoordinate(scratchBytes);
				
				final byte
					xMin = (byte) size,
					z2Plus = (byte) (size - 1 - layer * 2 + 1),
					z2Minus = (byte) (size - 1 - layer * 2 - 1),
					y2Plus = (byte) (y + 1),
					y2Minus = (byte) (y - 1);
				
				scratchBytes[0] = xMin; scratchBytes[ 1] = y2Plus; scratchBytes[ 2] = z2Plus; // Top left
				scratchBytes[3] = xMin; scratchBytes[ 4] = y2Plus; scratchBytes[ 5] = z2Minus; // Top right
				scratchBytes[6] = xMin; scratchBytes[ 7] = y2Minus; scratchBytes[ 8] = z2Plus; // Bottom left
				scratchBytes[9] = xMin; scratchBytes[10] = y2Minus; scratchBytes[11] = z2Minus; // Bottom right
				positions[3][layer][layer2].set(0, 4, scratchBytes);
				faceIds[3][layer][layer2] = 3;
				maxCoords[3][layer][layer2] = (byte) maxCoordinate(scratchBytes);
				minCoords[3][layer][layer2] = (byte) minCoordinate(scratchBytes);
			}
		}
		
		for (int layer2 = 0; layer2 < size; layer2++)
			for (int layer1 = 0; layer1 < size; layer1++)
		{
				// Top face at y = size with z growing with layer2; the bottom face below sits at y
				// = -size with z running the other way.
				final int x = layer1 * 2 - size + 1;
				final int z = layer2 * 2 - size + 1;
				
				final byte
					xMinus = (byte) (x - 1),
					xPlus = (byte) (x + 1),
					zMinus = (byte) (z - 1),
					zPlus = (byte) (z + 1);
				
				final byte yPlus = (byte) size;
				scratchBytes[0] = xMinus; scratchBytes[ 1] = yPlus; scratchBytes[ 2] = zMinus; // Top left
				scratchBytes[3] = xPlus; scratchBytes[ 4] = yPlus; scratchBytes[ 5] = zMinus; // Top right
				scratchBytes[6] = xMinus; scratchBytes[ 7] = yPlus; scratchBytes[ 8] = zPlus; // Bottom left
				scratchBytes[9] = xPlus; scratchBytes[10] = yPlus; scratchBytes[11] = zPlus; // Bottom right
				positions[4][layer1][layer2].set(0, 4, scratchBytes);
				faceIds[4][layer1][layer2] = 4;
				maxCoords[4][layer1][layer2] = (byte) maxCoordinate(scratchBytes);
				minCoords[4][layer1][layer2] = (byte) minCoordinate(scratchBytes);
				
				final byte yMinus = (byte) (-size);
				final int zBottom = size - 1 - layer2 * 2;
				final byte
					zBottomPlus = (byte) (zBottom + 1),
					zBottomMinus = (byte) (zBottom - 1);
				scratchBytes[0] = xMinus; scratchBytes[ 1] = yMinus; scratchBytes[ 2] = zBottomPlus; // Top left
				scratchBytes[3] = xPlus; scratchBytes[ 4] = yMinus; scratchBytes[ 5] = zBottomPlus; // Top right
				scratchBytes[6] = xMinus; scratchBytes[ 7] = yMinus; scratchBytes[ 8] = zBottomMinus; // Bottom left
				scratchBytes[9] = xPlus; scratchBytes[10] = yMinus; scratchBytes[11] = zBottomMinus; // Bottom right
				positions[5][layer1][layer2].set(0, 4, scratchBytes);
				faceIds[5][layer1][layer2] = 5;
				maxCoords[5][layer1][layer2] = (byte) maxCoordinate(scratchBytes);
				minCoords[5][layer1][layer2] = (byte) minCoordinate(scratchBytes);
		}
	}

	// Reset all tiles' normals
	public final void reset()
	{
		// Writes each side's starting normals into every slot of that side, undoing the normals
		// rebakeFaces wrote; positions and faceIds are restored by rebuild.
		for (int side = 0; side <= 5; side++)
		{
			fillFace(side, scratchBytes);
			
			for (int layer2 = 0; layer2 < size; layer2++)
				for (int layer1 = 0; layer1 < size; layer1++)
			{
				tileNormals[side][layer1][layer2].set(0, 4, scratchBytes);
			}
		}
	}
	
	// Check if cube is solved
	public final boolean isSolved()
	{
		// Solved means that, for side indexes 0 to 4, all tiles that started on the same side now
		// share one facing, the one in slot [0][0]; that facing is not compared with the side
		// index.
		byte id[] = new byte[6];
		
		for (int side = 0; side < 5; side++)
		{
			id[side] = faceIds[side][0][0];
			
			for (int layer2 = 0; layer2 < size; layer2++)
				for (int layer1 = 0; layer1 < size; layer1++)
			{
					if (id[side] != faceIds[side][layer1][layer2]) return false;
			}
		}
		
		return true;
	}
	
	public final int getState()
	{
		return state;
	}
	
	/**
	 * Arms a turn of one layer by direction * 90 degrees at speed degrees per render call. It
	 * takes the first slot when idle or when only the second slot is busy, and the second slot
	 * when only the first is busy. A parallel turn must share the axis and use a different layer.
	 * Any other request, including a third layer, is dropped without notice, so canRotate should
	 * be asked first. A direction of 0 gives a target of 0, which render's completion test never
	 * meets.
	 */
	public final void startRotation(int axis, int direction, int layer, int speed)
	{
		// 0=rotating not active; 1=first layer active; 2=second layer active; 3=both layers active
		if (state == 0 || (state == 2 && axis == this.axis && layer != secondLayer))
		{
			this.axis = axis;
			firstTarget = direction * 90;
			firstLayer = layer;
			firstSpeed = speed;
			firstAngle = 0;
			
			// From 0 this gives 1, and from 2 it gives 3.
			state += 1;
		}
		else if (state == 1 && axis == this.axis && layer != firstLayer)
		{
			secondTarget = direction * 90;
			secondLayer = layer;
			secondSpeed = speed;
			secondAngle = 0;
			
			state = 3;
		}
	}

    /**
     * Same acceptance test as startRotation but without side effects: true when idle, or when
     * exactly one slot is busy on this axis with a different layer, and false in state 3.
     */
    public final boolean canRotate(int axis, int layer)
    {
        if (state == 0) return true;
        if (state == 1 && this.axis == axis && firstLayer != layer) return true;
        if (state == 2 && this.axis == axis && secondLayer != layer) return true;
        return false;
    }
	
	/**
	 * Sets each active target to the next multiple of 90 past the current angle in the direction
	 * of its sign, so the turn ends on a whole quarter. For example 130 gives 130 - 40 + 90 = 180,
	 * and -130 gives -130 + 40 - 90 = -180, because Java's % keeps the sign. An angle of exactly 0
	 * gives -90, and an angle already on a multiple moves on to the next one, so 90 gives 180.
	 */
	public final void snapAngles()
	{
		if (state == 1 || state == 3)
		{
			firstTarget = firstAngle - (firstAngle % 90) + (firstAngle > 0 ? 90 : -90);
		}
		
		if (state == 2 || state == 3)
		{
			secondTarget = secondAngle - (secondAngle % 90) + (secondAngle > 0 ? 90 : -90);
		}
	}
	
	/**
	 * Steps the active turns by their speed, finishes any that reached their target, refreshes
	 * side visibility, then draws all 6 * size * size tiles with texture set 'set'. Each call is
	 * one animation step, so speed counts degrees per frame.
	 */
	public final void render(javax.microedition.m3g.Graphics3D graphics3D, int set)
	{
		if (state > 0)
		{
			if (state == 1 || state == 3)
			{
				// The sign of the target picks the step direction, and the clamp stops exactly on
				// the target; with speed 20 toward 90 the angle runs 20, 40, 60, 80, 90.
				if (firstTarget < 0)
				{
					firstAngle -= firstSpeed;
					if (firstAngle < firstTarget) firstAngle = firstTarget;
				}
				else
				{
					firstAngle += firstSpeed;
					if (firstAngle > firstTarget) firstAngle = firstTarget;
				}
				
				// Rebuilt from identity on every call, so the transform holds only the current
				// angle; % 360 folds angles that snapAngles pushed past a full turn.
				firstTransform.setIdentity();
				
				switch (axis)
				{
					case 0: firstTransform.postRotate(firstAngle % 360, 1f, 0f, 0f); break; // X
					case 1: firstTransform.postRotate(firstAngle % 360, 0f, 1f, 0f); break; // Y
					case 2: firstTransform.postRotate(firstAngle % 360, 0f, 0f, 1f); break; // Z
				}
			}
			
			if (state == 2 || state == 3)
			{
				if (secondTarget < 0)
				{
					secondAngle -= secondSpeed;
					if (secondAngle < secondTarget) secondAngle = secondTarget;
				}
				else
				{
					secondAngle += secondSpeed;
					if (secondAngle > secondTarget) secondAngle = secondTarget;
				}
				
				secondTransform.setIdentity();
				
				switch (axis)
				{
					case 0: secondTransform.postRotate(secondAngle % 360, 1f, 0f, 0f); break; // X
					case 1: secondTransform.postRotate(secondAngle % 360, 0f, 1f, 0f); break; // Y
					case 2: secondTransform.postRotate(secondAngle % 360, 0f, 0f, 1f); break; // Z
				}
			}
			
            // Completion is checked only after both transforms are built, so rebakeFaces sees the
            // transform at the exact target angle; setting the angle to 0 does not touch the
            // transform. An idle slot has angle 0, which never meets a nonzero target of at least
            // 90, so a stale target cannot finish it again.
            if (( firstTarget > 0 && firstAngle >= firstTarget) || (firstTarget < 0 && firstAngle <= firstTarget))
			{
				firstAngle = 0;
				rebakeFaces(1);
				// Clears bit 0, so state 3 drops to 2 and the second slot keeps turning.
				state -= 1;
			}
			
			if (( secondTarget > 0 && secondAngle >= secondTarget) || (secondTarget < 0 && secondAngle <= secondTarget))
			{
				secondAngle = 0;
				rebakeFaces(2);
				// Clears bit 1.
				state -= 2;
			}
		}
		
		for (int side = 0; side <= 5; side++)
		{
			visibleFaces[side] = controller.isSideVisible(side);
		}

		// Each slot is drawn with its own side's appearance, so the colour follows the tile, while
		// visibility is checked against the direction the tile faces now.
		for (int layer2 = 0; layer2 < size; layer2++)
	    	for (int layer1 = 0; layer1 < size; layer1++)
		for (int side = 0; side <= 5; side++)
		{
			if (state == 0) // No layer in motion
			{
				if (visibleFaces[faceIds[side][layer1][layer2]]) graphics3D.render(tileBuffers[side][layer1][layer2], stripIndices, appearances[set][side], null);
			}
			else if (state == 1 || state == 2) // One layer active
			{
				// A tile in the turning layer is drawn through that layer's transform; a still
				// tile is drawn in place only when the side it faces is visible.
				boolean transpose = isInLayer(faceIds[side][layer1][layer2], minCoords[side][layer1][layer2], maxCoords[side][layer1][layer2], axis, state == 1 ? firstLayer : secondLayer);
				
				if (transpose)
				{
					if (shouldDrawFace(faceIds[side][layer1][layer2], axis)) graphics3D.render(tileBuffers[side][layer1][layer2], stripIndices, appearances[set][side], state == 1 ? firstTransform : secondTransform);
				}
				else if (visibleFaces[faceIds[side][layer1][layer2]])
				{
					graphics3D.render(tileBuffers[side][layer1][layer2], stripIndices, appearances[set][side], null);
				}
			}
			else // Two layers active
			{
                final byte faceId = faceIds[side][layer1][layer2];
                final byte minCoordinate = minCoords[side][layer1][layer2];
                final byte maxCoordinate = maxCoords[side][layer1][layer2];
                // Both layers share the axis and differ, and isInLayer matches a tile to only one
                // layer per axis, so at most one of these flags is true.
                final boolean firstLayerMotion = isInLayer(faceId, minCoordinate, maxCoordinate, axis, firstLayer);
				final boolean secondLayerMotion = isInLayer(faceId, minCoordinate, maxCoordinate, axis, secondLayer);
				
				if (firstLayerMotion)
				{
					if (shouldDrawFace(faceIds[side][layer1][layer2], axis)) graphics3D.render(tileBuffers[side][layer1][layer2], stripIndices, appearances[set][side], firstTransform);
				}
				else if (secondLayerMotion)
				{
					if (shouldDrawFace(faceIds[side][layer1][layer2], axis)) graphics3D.render(tileBuffers[side][layer1][layer2], stripIndices, appearances[set][side], secondTransform);
				}
				else if (visibleFaces[faceId])
				{
					graphics3D.render(tileBuffers[side][layer1][layer2], stripIndices, appearances[set][side], null);
				}
			}
		}
		
		// Draw a black plane with each rotating inner layer
		if (size == 3 || size == 4)
		{
            // Layers 1 and size are the outer ones, so only inner layers get the plane. The plane
            // is drawn with the layer's transform so that it turns along with the layer.
            if ((state == 1 || state == 3) && firstLayer != 1 && firstLayer != size) graphics3D.render(overlayBuffers[axis], stripIndices, overlayAppearance, firstTransform);
			if ((state == 2 || state == 3) && secondLayer != 1 && secondLayer != size) graphics3D.render(overlayBuffers[axis], stripIndices, overlayAppearance, secondTransform);
		}
	}
	
	// Check if direction does not match normals of side
    private boolean shouldDrawFace(int face, int direction)
	{
		if (direction == 0 && (face == 2 || face == 3)) return visibleFaces[face]; // X
		else if (direction == 1 && (face == 4 || face == 5)) return visibleFaces[face]; // Y
		else if (direction == 2 && (face == 0 || face == 1)) return visibleFaces[face]; // Z
		else return true;
	}
	
	// Check if tile belongs to a layer
    private boolean isInLayer(int face, int min, int max, int direction, int layer)
	{
		switch (direction)
		{
			case 0: // X
				if (face == 3 || face == 2)
				{
					if (face == 3) // Right
					{
						if (layer == size) return true;
					}
					else if (face == 2) // Left
					{
						if (layer == 1) return true;
					}
				}
				else
				{
					// True if tile is between far and near planes
                    if (layer == min) return true;
				}
				
				break;
				
			case 1: // Y
				if (face == 4 || face == 5)
				{
					if (face == 4) // Top
					{
						if (layer == size) return true;
					}
					else if (face == 5) // Bottom
					{
						if (layer == 1) return true;
					}
				}
				else
				{
					// True if tile is between far and near planes
					if (layer == max) return true;
				}
				
				break;
				
			case 2: // Z
				if (face == 3 || face == 2)
				{
					// True if tile is between far and near planes
                    if (layer == min) return true;
				}
				else if (face == 4 || face == 5)
				{
					// True if tile is between far and near planes
					if (layer == max) return true;
				}
				else if (face == 0) // Front
				{
					if (layer == size) return true;
				}
				else if (face == 1) // Back
				{
					if (layer == 1) return true;
				}
				
				break;
		}
		
		return false;
	}
	
    private static byte minOf4(byte b1, byte b2, byte b3, byte b4)
	{
		byte min1 = b1 < b2 ? b1 : b2;
		byte min2 = b3 < b4 ? b3 : b4;
		return min1 < min2 ? min1 : min2;
	}
	
    private static byte maxOf4(byte b1, byte b2, byte b3, byte b4)
	{
		byte max1 = b1 > b2 ? b1 : b2;
		byte max2 = b3 > b4 ? b3 : b4;
		return max1 > max2 ? max1 : max2;
	}
	
    /**
     * Returns a layer index, 1 to size, from the diagonal corners 0 and 3: the z layer for tiles
     * facing along X, otherwise the x layer. Since the two corners sum to 2c, (sum + 2(size + 1))
     * / 4 equals (c + size + 1) / 2. With size 3, x from -3 to -1 gives (-4 + 8) / 4 = 1, and x
     * from 1 to 3 gives (4 + 8) / 4 = 3.
     */
    private int minCoordinate(byte coords[])
	{
		if (coords[0] == coords[9]) return (coords[2] + coords[11] + 2 * (size + 1)) / 4; // Z
		else if (coords[1] == coords[10]) return (coords[0] + coords[9] + 2 * (size + 1)) / 4; // X
		else if (coords[2] == coords[11]) return (coords[0] + coords[9] + 2 * (size + 1)) / 4; // X
		else return -1; // ERROR
	}
	
	/**
	 * Same formula on the other in-plane coordinate: the y layer for tiles facing along X or Z,
	 * and the z layer for tiles facing along Y. Together with minCoordinate this gives every tile
	 * both of its in-plane layers, and isInLayer reads whichever one matches the turning axis.
	 */
	private int maxCoordinate(byte coords[])
	{
		if (coords[0] == coords[9]) return (coords[1] + coords[10] + 2 * (size + 1)) / 4; // Y
		else if (coords[2] == coords[11]) return (coords[1] + coords[10] + 2 * (size + 1)) / 4; // Y
		else if (coords[1] == coords[10]) return (coords[2] + coords[11] + 2 * (size + 1)) / 4; // Z
		else return -1; // ERROR
	}
	
	// Apply a finished layer rotation to the stored tile positions and normals
    private void rebakeFaces(int rotatingLayerNumber)
	{
		for (int layer2 = 0; layer2 < size; layer2++)
	    	for (int layer1 = 0; layer1 < size; layer1++)
		for (int side = 0; side <= 5; side++)
		{
            final boolean inLayer = isInLayer(faceIds[side][layer1][layer2], minCoords[side][layer1][layer2], maxCoords[side][layer1][layer2], axis, rotatingLayerNumber == 1 ? firstLayer : secondLayer);
			
			if (inLayer)
			{
				if (rotatingLayerNumber == 1)
				{
					// With W included, corner k's x, y, z land at 4k, 4k + 1 and 4k + 2.
					firstTransform.transform(positions[side][layer1][layer2], scratchFloats, true);
				}
				else
				{
					secondTransform.transform(positions[side][layer1][layer2], scratchFloats, true);
				}

				// Rounds half away from zero to remove the small errors in the rotated floats:
				// 2.9999 becomes 3, and -0.0001 becomes (int) -0.5001 = 0. The results fit in a
				// byte because the cube spans -size to size.
				byte x0 = (byte) (scratchFloats[0] > 0 ? (int) (scratchFloats[0] + 0.5f) : (int) (scratchFloats[0] - 0.5f));
				byte x1 = (byte) (scratchFloats[4] > 0 ? (int) (scratchFloats[4] + 0.5f) : (int) (scratchFloats[4] - 0.5f));
				byte x2 = (byte) (scratchFloats[8] > 0 ? (int) (scratchFloats[8] + 0.5f) : (int) (scratchFloats[8] - 0.5f));
				byte x3 = (byte) (scratchFloats[12] > 0 ? (int) (scratchFloats[12] + 0.5f) : (int) (scratchFloats[12] - 0.5f));

				byte y0 = (byte) (scratchFloats[1] > 0 ? (int) (scratchFloats[1] + 0.5f) : (int) (scratchFloats[1] - 0.5f));
				byte y1 = (byte) (scratchFloats[5] > 0 ? (int) (scratchFloats[5] + 0.5f) : (int) (scratchFloats[5] - 0.5f));
				byte y2 = (byte) (scratchFloats[9] > 0 ? (int) (scratchFloats[9] + 0.5f) : (int) (scratchFloats[9] - 0.5f));
				byte y3 = (byte) (scratchFloats[13] > 0 ? (int) (scratchFloats[13] + 0.5f) : (int) (scratchFloats[13] - 0.5f));

				byte z0 = (byte) (scratchFloats[2] > 0 ? (int) (scratchFloats[2] + 0.5f) : (int) (scratchFloats[2] - 0.5f));
				byte z1 = (byte) (scratchFloats[6] > 0 ? (int) (scratchFloats[6] + 0.5f) : (int) (scratchFloats[6] - 0.5f));
				byte z2 = (byte) (scratchFloats[10] > 0 ? (int) (scratchFloats[10] + 0.5f) : (int) (scratchFloats[10] - 0.5f));
				byte z3 = (byte) (scratchFloats[14] > 0 ? (int) (scratchFloats[14] + 0.5f) : (int) (scratchFloats[14] - 0.5f));
				
				int tileDirection = -1;
				
				// Corners 0 and 3 are diagonal, so the one coordinate they share is the axis the
				// tile faces along, and its sign gives the side; a shared x of -3 means left (2).
				if (x0 == x3)
				{
					tileDirection = x0 < 0 ? 2 : 3;
				}
				else if (y0 == y3)
				{
					tileDirection = y0 < 0 ? 5 : 4;
				}
				else if (z0 == z3)
				{
					tileDirection = z0 < 0 ? 1 : 0;
				}
				
				// The box collapses in the facing coordinate, so min and max there are equal and
				// either one serves.
				byte
					xMin = minOf4(x0, x1, x2, x3),
					xMax = maxOf4(x0, x1, x2, x3),
					yMin = minOf4(y0, y1, y2, y3),
					yMax = maxOf4(y0, y1, y2, y3),
					zMin = minOf4(z0, z1, z2, z3),
					zMax = maxOf4(z0, z1, z2, z3);
				
				// Corners are rebuilt from the bounding box in the fixed order that rebuild
				// uses for each face, so the winding and the shared UVs match a tile built in
				// place there.
				switch (tileDirection)
				{
					case 0: // Front
						scratchBytes[0] = xMin; scratchBytes[ 1] = yMax; scratchBytes[ 2] = zMin; // Top left
						scratchBytes[3] = xMax; scratchBytes[ 4] = yMax; scratchBytes[ 5] = zMin; // Top right
						scratchBytes[6] = xMin; scratchBytes[ 7] = yMin; scratchBytes[ 8] = zMin; // Bottom left
						scratchBytes[9] = xMax; scratchBytes[10] = yMin; scratchBytes[11] = zMin; // Bottom right
						break;
						
					case 1: // Back
						scratchBytes[0] = xMax; scratchBytes[ 1] = yMax; scratchBytes[ 2] = zMin; // Top left
						scratchBytes[3] = xMin; scratchBytes[ 4] = yMax; scratchBytes[ 5] = zMin; // Top right
						scratchBytes[6] = xMax; scratchBytes[ 7] = yMin; scratchBytes[ 8] = zMin; // Bottom left
						scratchBytes[9] = xMin; scratchBytes[10] = yMin; scratchBytes[11] = zMin; // Bottom right
						break;
						
					case 2: // Left
						scratchBytes[0] = xMin; scratchBytes[ 1] = yMax; scratchBytes[ 2] = zMin; // Top left
						scratchBytes[3] = xMin; scratchBytes[ 4] = yMax; scratchBytes[ 5] = zMax; // Top right
						scratchBytes[6] = xMin; scratchBytes[ 7] = yMin; scratchBytes[ 8] = zMin; // Bottom left
						scratchBytes[9] = xMin; scratchBytes[10] = yMin; scratchBytes[11] = zMax; // Bottom right
						break;
						
					case 3: // Right
						scratchBytes[0] = xMin; scratchBytes[ 1] = yMax; scratchBytes[ 2] = zMax; // Top left
						scratchBytes[3] = xMin; scratchBytes[ 4] = yMax; scratchBytes[ 5] = zMin; // Top right
						scratchBytes[6] = xMin; scratchBytes[ 7] = yMin; scratchBytes[ 8] = zMax; // Bottom left
						scratchBytes[9] = xMin; scratchBytes[10] = yMin; scratchBytes[11] = zMin; // Bottom right
						break;
						
					case 4: // Top
						scratchBytes[0] = xMin; scratchBytes[ 1] = yMin; scratchBytes[ 2] = zMin; // Top left
						scratchBytes[3] = xMax; scratchBytes[ 4] = yMin; scratchBytes[ 5] = zMin; // Top right
						scratchBytes[6] = xMin; scratchBytes[ 7] = yMin; scratchBytes[ 8] = zMax; // Bottom left
						scratchBytes[9] = xMax; scratchBytes[10] = yMin; scratchBytes[11] = zMax; // Bottom right
						break;
						
					case 5: // Bottom
						scratchBytes[0] = xMin; scratchBytes[ 1] = yMin; scratchBytes[ 2] = zMax; // Top left
						scratchBytes[3] = xMax; scratchBytes[ 4] = yMin; scratchBytes[ 5] = zMax; // Top right
						scratchBytes[6] = xMin; scratchBytes[ 7] = yMin; scratchBytes[ 8] = zMin; // Bottom left
						scratchBytes[9] = xMax; scratchBytes[10] = yMin; scratchBytes[11] = zMin; // Bottom right
						break;
				}
				
				// Set tile type
				if (scratchBytes[0] == scratchBytes[9])       faceIds[side][layer1][layer2] = scratchBytes[0] < 0 ? (byte) 2 : (byte) 3;
				else if (scratchBytes[1] == scratchBytes[10]) faceIds[side][layer1][layer2] = scratchBytes[1] < 0 ? (byte) 5 : (byte) 4;
				else if (scratchBytes[2] == scratchBytes[11]) faceIds[side][layer1][layer2] = scratchBytes[2] < 0 ? (byte) 1 : (byte) 0;
				else                                          faceIds[side][layer1][layer2] = -1;
				
				// Layer indexes must be refreshed from the new corners, because later turns select
				// tiles through isInLayer on these values.
				maxCoords[side][layer1][layer2] = (byte) maxCoordinate(scratchBytes);
				minCoords[side][layer1][layer2] = (byte) minCoordinate(scratchBytes);
				// The slot's VertexBuffer refers to this array, so writing into it moves the drawn
				// tile.
				positions[side][layer1][layer2].set(0, 4, scratchBytes);
				
				// Set tile normals
				if (tileDirection >= 0 && tileDirection <= 5)
				{
					// Normals are rewritten from the new facing rather than rotated, so they
					// always match fillFace's fixed pattern.
					fillFace(tileDirection, scratchBytes);
					tileNormals[side][layer1][layer2].set(0, 4, scratchBytes);
				}
				else // ERROR: Tile does not point in any direction!
				{
					System.out.println("ERROR transposing tiles!");
				}
			}
		}
	}

	/**
	 * Fills four corner normals for a tile facing side, in the same corner order as the positions.
	 * Each normal has 127 along the facing axis and ±70 on the two in-plane axes, leaning toward
	 * its own corner, so smooth shading varies the light across a tile; the front top-left normal,
	 * for example, is (-70, 70, 127).
	 */
	private static void fillFace(int side, byte array[])
	{
		switch (side)
		{
			case 0: // Front (z=+)
				array[0] = -70; array[ 1] = 70; array[ 2] = 127; // Top left
				array[3] =  70; array[ 4] = 70; array[ 5] = 127; // Top right
				array[6] = -70; array[ 7] = -70; array[ 8] = 127; // Bottom left
				array[9] =  70; array[10] = -70; array[11] = 127; // Bottom right
				break;
				
            case 1: // Back (z=-)
				array[0] =  70; array[ 1] = 70; array[ 2] = -127; // Top left
				array[3] = -70; array[ 4] = 70; array[ 5] = -127; // Top right
				array[6] =  70; array[ 7] = -70; array[ 8] = -127; // Bottom left
				array[9] = -70; array[10] = -70; array[11] = -127; // Bottom right
				break;
				
			case 2: // Left (x=-)
				array[0] = -127; array[ 1] = 70; array[ 2] = -70; // Top left
				array[3] = -127; array[ 4] = 70; array[ 5] =  70; // Top right
				array[6] = -127; array[ 7] = -70; array[ 8] = -70; // Bottom left
				array[9] = -127; array[10] = -70; array[11] =  70; // Bottom right
				break;
				
			case 3: // Right (x=+)
				array[0] = 127; array[ 1] = 70; array[ 2] =  70; // Top left
				array[3] = 127; array[ 4] = 70; array[ 5] = -70; // Top right
				array[6] = 127; array[ 7] = -70; array[ 8] =  70; // Bottom left
				array[9] = 127; array[10] = -70; array[11] = -70; // Bottom right
				break;
				
			case 4: // Top (y=+)
				array[0] = -70; array[ 1] = 127; array[ 2] = -70; // Top left
				array[3] =  70; array[ 4] = 127; array[ 5] = -70; // Top right
				array[6] = -70; array[ 7] = 127; array[ 8] = 70; // Bottom left
				array[9] =  70; array[10] = 127; array[11] = 70; // Bottom right
				break;
				
			case 5: // Bottom (y=-)
				array[0] = -70; array[ 1] = -127; array[ 2] =  70; // Top left
				array[3] =  70; array[ 4] = -127; array[ 5] =  70; // Top right
				array[6] = -70; array[ 7] = -127; array[ 8] = -70; // Bottom left
				array[9] =  70; array[10] = -127; array[11] = -70; // Bottom right
				break;
		}
	}
	
	/**
	 * Builds three black quads, one per axis, each a full square through the cube centre that lies
	 * perpendicular to its axis and spans -size to size in the other two coordinates. Culling is
	 * off so the plane shows from both sides as it turns, and all lit colours are black.
	 */
	private void buildOverlay()
	{
		overlayPolygonMode.setCulling(javax.microedition.m3g.PolygonMode.CULL_NONE);
		overlayPolygonMode.setShading(javax.microedition.m3g.PolygonMode.SHADE_FLAT);
		
        overlayMaterial.setColor(javax.microedition.m3g.Material.DIFFUSE, 0xFF000000);
        overlayMaterial.setColor(javax.microedition.m3g.Material.SPECULAR, 0xFF000000);
        overlayMaterial.setColor(javax.microedition.m3g.Material.AMBIENT, 0xFF000000);
		overlayAppearance.setMaterial(overlayMaterial);
		overlayAppearance.setPolygonMode(overlayPolygonMode);
		
		overlayBuffers = new javax.microedition.m3g.VertexBuffer[3];
		overlayPositions = new javax.microedition.m3g.VertexArray[3];
		overlayNormals = new javax.microedition.m3g.VertexArray[3];
		
		for (int slice = 0; slice <= 2; slice++)
		{
			// All four normals point along the plane's axis, with 127 as the unit value.
			overlayNormals[slice] = new javax.microedition.m3g.VertexArray(4, 3, 1);
			
			overlayPositions[slice] = new javax.microedition.m3g.VertexArray(4, 3, 1);
			overlayBuffers[slice] = new javax.microedition.m3g.VertexBuffer();
			
			switch (slice)
			{
			case 0:
				scratchBytes[0] = 127; 
				scratchBytes[1] = 0; 
				scratchBytes[2] = 0;
				scratchBytes[3] = 127; 
				scratchBytes[4] = 0; 
				scratchBytes[5] = 0;
				scratchBytes[6] = 127; 
				scratchBytes[7] = 0; 
				scratchBytes[8] = 0;
				scratchBytes[9] = 127; 
				scratchBytes[10] = 0; 
				scratchBytes[11] = 0;
				break;
				
			case 1:
				scratchBytes[0] = 0; 
				scratchBytes[1] = 127; 
				scratchBytes[2] = 0;
				scratchBytes[3] = 0; 
				scratchBytes[4] = 127; 
				scratchBytes[5] = 0;
				scratchBytes[6] = 0; 
				scratchBytes[7] = 127; 
				scratchBytes[8] = 0;
				scratchBytes[9] = 0; 
				scratchBytes[10] = 127; 
				scratchBytes[11] = 0;
				break;
				
			default:
				scratchBytes[0] = 0; 
				scratchBytes[1] = 0; 
				scratchBytes[2] = 127;
				scratchBytes[3] = 0; 
				scratchBytes[4] = 0; 
				scratchBytes[5] = 127;
				scratchBytes[6] = 0; 
				scratchBytes[7] = 0; 
				scratchBytes[8] = 127;
				scratchBytes[9] = 0; 
				scratchBytes[10] = 0; 
				scratchBytes[11] = 127;
				break;
			}
			
			overlayNormals[slice].set(0, 4, scratchBytes);
			
			switch (slice)
			{
				case 0:
					// Plane x = 0; the two cases below give y = 0 and z = 0.
					scratchBytes[0] = 0; scratchBytes[ 1] = (byte) size; scratchBytes[ 2] = (byte) size; // Top left
					scratchBytes[3] = 0; scratchBytes[ 4] = (byte) size; scratchBytes[ 5] = (byte) -size; // Top right
					scratchBytes[6] = 0; scratchBytes[ 7] = (byte) -size; scratchBytes[ 8] = (byte) size; // Bottom left
					scratchBytes[9] = 0; scratchBytes[10] = (byte) -size; scratchBytes[11] = (byte) -size; // Bottom right
					break;
					
				case 1:
					scratchBytes[0] = (byte) -size; scratchBytes[ 1] = 0; scratchBytes[ 2] = (byte) size; // Top left
					scratchBytes[3] = (byte) -size; scratchBytes[ 4] = 0; scratchBytes[ 5] = (byte) -size; // Top right
					scratchBytes[6] = (byte) size; scratchBytes[ 7] = 0; scratchBytes[ 8] = (byte) size; // Bottom left
					scratchBytes[9] = (byte) size; scratchBytes[10] = 0; scratchBytes[11] = (byte) -size; // Bottom right
					break;
					
				default:
					scratchBytes[0] = (byte) -size; scratchBytes[ 1] = (byte) size; scratchBytes[ 2] = 0; // Top left
					scratchBytes[3] = (byte) size; scratchBytes[ 4] = (byte) size; scratchBytes[ 5] = 0; // Top right
					scratchBytes[6] = (byte) -size; scratchBytes[ 7] = (byte) -size; scratchBytes[ 8] = 0; // Bottom left
					scratchBytes[9] = (byte) size; scratchBytes[10] = (byte) -size; scratchBytes[11] = 0; // Bottom right
					break;
			}

			overlayPositions[slice].set(0, 4, scratchBytes);
			// Scale 1 with no bias, so the byte coordinates are used as they are.
			overlayBuffers[slice].setPositions(overlayPositions[slice], 1f, null);
	        overlayBuffers[slice].setNormals(overlayNormals[slice]);
		}
	}
	
	/**
	 * Allocates the per-slot arrays for size and fills them in dependency order: starting normals
	 * first, then empty position arrays, then rebuild to fill positions and layer data, and only
	 * then binds positions, normals and the shared UVs to each VertexBuffer.
	 */
	private void initBuffers()
	{
		tileNormals = new VertexArray[6][size][size];
		for (int side = 0; side <= 5; side++)
		{
			fillFace(side, scratchBytes);
			
			for (int layer2 = 0; layer2 < size; layer2++)
				for (int layer1 = 0; layer1 < size; layer1++)
			{
				tileNormals[side][layer1][layer2] = new VertexArray(4, 3, 1);
				tileNormals[side][layer1][layer2].set(0, 4, scratchBytes);
			}
		}
		
		positions = new javax.microedition.m3g.VertexArray[6][size][size];
		tileBuffers = new javax.microedition.m3g.VertexBuffer[6][size][size];
		faceIds = new byte[6][size][size];
		maxCoords = new byte[6][size][size];
		minCoords = new byte[6][size][size];
		
		for (int layer2 = 0; layer2 < size; layer2++)
			for (int layer1 = 0; layer1 < size; layer1++)
				for (int side = 0; side <= 5; side++)
		{
			positions[side][layer1][layer2] = new javax.microedition.m3g.VertexArray(4, 3, 1);
			tileBuffers[side][layer1][layer2] = new javax.microedition.m3g.VertexBuffer();
		}
		
		rebuild();
		
		for (int layer2 = 0; layer2 < size; layer2++)
			for (int layer1 = 0; layer1 < size; layer1++)
			for (int side = 0; side <= 5; side++)
		{
			tileBuffers[side][layer1][layer2].setPositions(positions[side][layer1][layer2], 1f, null);
			tileBuffers[side][layer1][layer2].setNormals(tileNormals[side][layer1][layer2]);
			// Every slot binds the one uvCoords array, so the UV order is the same for all tiles.
			tileBuffers[side][layer1][layer2].setTexCoords(0, uvCoords, 1f, null);
		}
	}
}
