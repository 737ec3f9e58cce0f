/*
 * Answers queries for types 28, 64 and 65 with empty replies, and rebuilds responses without
 * records of those types. parse reads the header, the single question and all three record
 * sections. Inside each record it expands compressed names, so filter can write the kept records
 * at new offsets. blockedQuery handles queries and filter handles responses; neither throws on bad
 * input and each returns a fixed result instead.
 */
package com.ellerel.app.dns

import java.io.ByteArrayOutputStream

/** Strips AAAA/SVCB/HTTPS (types 28, 64, 65) from DNS messages. */
internal object RouterIpv4Dns {
    private val blocked=setOf(28,64,65)
    private data class Name(val wire:ByteArray,val end:Int)
    private data class Record(val name:ByteArray,val type:Int,val header:ByteArray,val data:ByteArray)
    private data class Message(val question:ByteArray,val type:Int,val sections:List<List<Record>>)

    /**
     * Reads a big-endian unsigned 16-bit value; the bytes 0x01 0x02 give 258, and reading past the
     * end throws.
     */
    private fun u16(b:ByteArray,at:Int):Int{require(at>=0 && at+2<=b.size);return ((b[at].toInt() and 255) shl 8)+(b[at+1].toInt() and 255)}

    private fun name(b:ByteArray,start:Int):Name{
        val seen=HashSet<Int>();val out=ByteArrayOutputStream();var pos=start;var after=-1
        // A pointer (top two bits set) must point strictly backward, and each offset may be read
        // only once, so loops fail. end is the offset just after the first pointer, or after the
        // zero label when there is no pointer.
        while(pos>=0&&pos<b.size&&seen.add(pos)){val v=b[pos].toInt()and 255;if((v and 192)==192){val p=u16(b,pos)and 16_383;if(after<0)after=pos+2;require(p<pos);pos=p;continue};require(v<=63&&pos+1+v<=b.size);out.write(b,pos,1+v);pos+=1+v;require(out.size()<=255);if(v==0)return Name(out.toByteArray(),if(after<0)pos else after)}
        throw IllegalArgumentException("Failed requirement.")
    }

    private fun parse(b:ByteArray):Message{
        // Only messages with exactly one question are accepted; the question keeps its four type
        // and class bytes.
        require(b.size>=12&&u16(b,4)==1);val q=name(b,12);require(q.end+4<=b.size)
        val question=q.wire+b.copyOfRange(q.end,q.end+4);val qtype=u16(b,q.end);var at=q.end+4
        val sections=ArrayList<List<Record>>(10)
        // The counts at offsets 6, 8 and 10 cover the answer, authority and additional sections;
        // more than 512 records in one section is rejected.
        repeat(3){val count=u16(b,6+it*2);require(count<=512);val mine=ArrayList<Record>(count);repeat(count){
            // head holds the type, class and TTL; the rdlength is written again later from the
            // rebuilt data.
            val n=name(b,at);require(n.end+10<=b.size);val type=u16(b,n.end);val head=b.copyOfRange(n.end,n.end+8);val len=u16(b,n.end+8)
            val dataStart=n.end+10;at=dataStart+len;require(at<=b.size)
            // For types whose data holds names, the arguments give the fixed prefix bytes, the
            // number of names and the trailing bytes; type 6 is two names followed by 20 bytes.
            val data=when(type){
                2,3,4,5,7,8,9,39->namesSection(dataStart,at,b,0,1,0)
                6->namesSection(dataStart,at,b,0,2,20)
                12->namesSection(dataStart,at,b,0,1,0)
                14->namesSection(dataStart,at,b,0,2,0)
                15->namesSection(dataStart,at,b,2,1,0)
                17->namesSection(dataStart,at,b,0,2,0)
                18->namesSection(dataStart,at,b,2,1,0)
                21->namesSection(dataStart,at,b,2,1,0)
                26->namesSection(dataStart,at,b,2,2,0)
                33->namesSection(dataStart,at,b,6,1,0)
                // Skips the two 16-bit fields and the three length-prefixed strings that come
                // before the single name.
                35->{var p=4;repeat(3){require(dataStart+p<at);p+=1+(b[dataStart+p].toInt() and 255)};namesSection(dataStart,at,b,p,1,0)}
                36->namesSection(dataStart,at,b,2,1,0)
                else->b.copyOfRange(dataStart,at)
            }
            mine.add(Record(n.wire,type,head,data))
        };sections+=mine}
        require(at==b.size);return Message(question,qtype,sections)
    }

    // Copies the fixed prefix, then `count` names expanded from compression, then `suffix` trailing bytes.
    private fun namesSection(dataStart:Int,end:Int,data:ByteArray,fixed:Int,count:Int,suffix:Int):ByteArray{
        val dataAt=dataStart + fixed
        require(dataAt<=end)
        val out=ByteArrayOutputStream();out.write(data,dataStart,fixed);var at=dataAt
        repeat(count){val n=name(data,at);require(n.end<=end);out.write(n.wire);at=n.end}
        // The names plus the suffix must fill the record data exactly.
        require(at+suffix==end)
        out.write(data,at,suffix)
        return out.toByteArray()
    }

    /**
     * Returns a reply only for a query (QR bit clear) of a blocked type; any other input,
     * including input that fails to parse, gives null.
     */
    fun blockedQuery(b:ByteArray):ByteArray?=runCatching{val p=parse(b);if((b[2].toInt() and 128)==0&&p.type in blocked)empty(b,p.question,0)else null}.getOrNull()

    private fun empty(b:ByteArray,q:ByteArray,rcode:Int):ByteArray{
        // Keeps the ID and the question and drops the opcode and AA bits. Query flags of 0x01
        // become 0x81, and rcode 0 gives 0x80.
        val r=b.copyOf(12)+q
        // Response flag with RD copied from the query; RA set alongside the given rcode.
        r[2]=(0x80 or (b[2].toInt() and 1)).toByte();r[3]=(0x80 or rcode).toByte()
        r[4]=0;r[5]=1
        for(i in 6..11)r[i]=0
        return r
    }

    fun filter(b:ByteArray):ByteArray=runCatching{val p=parse(b)
        if(p.type in blocked)return@runCatching empty(b,p.question,0)
        // Records of types 46, 47, 50, 249 and 250 are dropped as well.
        val kept=p.sections.map{s->s.filter{it.type !in blocked && it.type !in setOf(46,47,50,249,250)}}
        // A response with no blocked record is returned unchanged, so the extra drops above apply
        // only when a rewrite happens.
        if(p.sections.flatten().none{it.type in blocked})return@runCatching b
        val out=ByteArrayOutputStream();val h=b.copyOf(12)
        h[3]=(h[3].toInt() and 223).toByte() // Clears the AD bit.
        kept.forEachIndexed{i,s->h[6+i*2]=(s.size shr 8).toByte();h[7+i*2]=s.size.toByte()}
        out.write(h);out.write(p.question)
        // Each record is written with its expanded name and a fresh rdlength, so the output
        // contains no compression pointers.
        kept.flatten().forEach{out.write(it.name);out.write(it.header);out.write(it.data.size shr 8);out.write(it.data.size);out.write(it.data)}
        require(out.size()<=65_535);out.toByteArray()
    }.getOrElse{
        // On any failure the reply is SERVFAIL. It carries the question when that can be read;
        // otherwise it is a bare 12-byte header that keeps only the ID.
        val q=runCatching{val n=name(b,12);require(n.end+4<=b.size);n.wire+b.copyOfRange(n.end,n.end+4)}.getOrNull()
        if(b.size>=12&&q!=null)empty(b,q,2)else ByteArray(12).also{if(b.size>=2){it[0]=b[0];it[1]=b[1]};it[2]=0x80.toByte();it[3]=0x82.toByte()}
    }
}
